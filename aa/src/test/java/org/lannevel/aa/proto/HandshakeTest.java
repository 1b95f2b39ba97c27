/*
 * Checks the startup handshake with the registration server. setUp starts a local registration
 * server with fixed limits and a news text, then launches the program once for the whole JVM.
 * testHandshake waits for the News dialog and for li.lastContact to change, then checks that the
 * server's limits reached the address book. testExpired runs its own HandshakeThread against a
 * second server and uses a one-element array as both result holder and monitor to receive the
 * listener's action command.
 */
package org.lannevel.aa.proto;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;

import junit.framework.TestCase;

import org.lannevel.aa.AA;
import org.lannevel.aa.AAHarness;
import org.lannevel.aa.config.AddressBook;
import org.lannevel.aa.config.Config;

import stubs.RegistrationServer;

/**
 * The handshake job against the registration server's stand-in, which always refuses
 * registration.
 */
public class HandshakeTest extends TestCase
{
   protected void setUp() throws Exception
   {
      // Once the program is running, later tests reuse its home directory, server and instance
      // instead of starting again.
      if (AA.instance() != null)
         return;
      AAHarness.newHome();
      AAHarness.writeConfig("POP3.user", "joe");
      // The numbers 12, 3 and 3600000 come back in testHandshake as max usage days, max messages
      // per day and max no-contact time in milliseconds.
      AAHarness.registration = new RegistrationServer(0, 12, 3, 3600000L, "Hello from the server");
      AAHarness.registration.start();
      AAHarness.startAA();
   }

   public void testHandshake() throws Exception
   {

      JDialog news = (JDialog) AAHarness.waitWindow(JDialog.class, 20000);
      assertNotNull("news dialog", news);
      assertEquals("News", news.getTitle());
      // Polls up to 100 times at 100 ms, about 10 s, until li.lastContact no longer reads "0".
      for (int i = 0; i < 100 && "0".equals(AAHarness.readConfig().getProperty("li.lastContact")); i++)
         Thread.sleep(100);
      assertFalse("0".equals(AAHarness.readConfig().getProperty("li.lastContact")));
      AddressBook abook = Config.instance().getAddressBook();
      assertFalse(abook.isRegistered());
      assertEquals(12, abook.getMaxUsageDays());
      assertEquals(3, abook.getMaxMsgsPerDay());
      assertEquals(3600000L, abook.getMaxNoContactTime());
      news.dispose();
   }

   /** Usage days past the server's maximum: the reply says expired, and the quit action runs. */
   public void testExpired() throws Exception
   {
      RegistrationServer expiring = new RegistrationServer(0, -1, 3, 3600000L, null);
      expiring.start();
      // straight to the server that aa.serverURL names, without the proxy
      System.clearProperty("http.proxyHost");
      System.setProperty("aa.serverURL",
         "http://127.0.0.1:" + expiring.getPort() + "/sa_svr/servlet/handshake");
      // The listener writes under the array's lock and notifies, so the test thread can wait on
      // the same object.
      final String[] action = new String[1];
      HandshakeThread ht = new HandshakeThread(new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            synchronized (action)
            {
               action[0] = e.getActionCommand();
               action.notifyAll();
            }
         }
      }, AA.instance().getErrorMonitor());
      ht.start();
      synchronized (action)
      {
         // The null check comes first so a command delivered before the wait begins is not missed;
         // the wait is capped at 20 s, after which a null result fails the assertion.
         if (action[0] == null)
            action.wait(20000);
      }
      // The thread is stopped whether or not an action arrived, so it does not outlive the test.
      ht.pleaseStop();
      assertEquals("expire", action[0]);
   }
}
