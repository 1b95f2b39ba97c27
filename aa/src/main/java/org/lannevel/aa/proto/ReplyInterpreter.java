package org.lannevel.aa.proto;

public interface ReplyInterpreter
{
	void processExpiration(boolean expired);

	void processMaxNoContactTime(long maxNoContactTime);

	void processNews(String news);

	/**
	 * Called with the registered accounts when the user is registered.
	 */
	void processRegAccounts(String[] acctHashes);

	/**
	 * Called with the registration limits when the user is not registered.
	 */
	void processRegInfo(int maxUdays, int maxMsgs);

	void processServerDown();

	void replyEnd();

	void replyStart();
}
