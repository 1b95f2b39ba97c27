/*
 * A button that draws no border, focus mark or content area and is skipped by focus traversal; a
 * failure while turning off the content fill is logged.
 */
package org.lannevel.aa.ui;

import javax.swing.JButton;

import org.apache.log4j.Category;

public class TransButton extends JButton
{
	private static final Category LOG = Category.getInstance(TransButton.class.getName());
	
	public boolean isFocusTraversable()
	{
		return false;
	}

	public TransButton()
	{
		setFocusPainted(false);
		setBorderPainted(false);
		try
		{
			setContentAreaFilled(false);
		} catch (Exception e)
		{
			LOG.error("Could not create image button", e);
		}
	}
}
