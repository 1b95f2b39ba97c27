/*
 * A modal "Please wait" dialog over the main window, showing a background image with one Cancel
 * image button. Cancel disables the button, marks the dialog cancelled and runs the action from
 * setCancelAction, or closes the dialog if no action is set; callers can poll isCancelled. The
 * window's own close control does nothing, so the Cancel button is the only way the user can
 * dismiss it.
 */
package org.lannevel.aa.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.WindowConstants;

public class WaitDialog
	extends JDialog
	implements ActionListener
{
	private ImageButton btn = null;
	private ImagePanel p = null;
	private boolean cancelled;
	private ActionListener cancelAction;

	public void actionPerformed(ActionEvent e)
	{
		// Disabling the button first stops repeat clicks from running the cancel action again.
		btn.setEnabled(false);
		cancelled = true;
		if (cancelAction != null)
		{
			cancelAction.actionPerformed(e);
		} else
		{
			close();
		}
	}
	
	public void close()
	{
		// Hides the dialog and then releases its window resources.
		this.setVisible(false);
		this.dispose();
	}
	
	public boolean isCancelled()
	{
		return cancelled;
	}
	
	public void setCancelAction(ActionListener listener)
	{
		cancelAction = listener;
	}

	public WaitDialog(
		String panelImageURL,
		String buttonImageURL,
		String clickedButtonImageURL,
		Rectangle btnBox
		)
	{
		
		super(AAGUI.instance(), true);
		setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		setTitle("Please wait");
		try
		{
			p = new ImagePanel(panelImageURL);
			p.setLayout(null);
			btn = new ImageButton(buttonImageURL, clickedButtonImageURL, "Cancel");
			p.add(btn);
			btn.setBounds(84, 40, 80, 22);
			btn.addActionListener(this);
			Container content = new JPanel(new GridLayout(1,1));
			content.add(p);
			p.setBounds(0, 0, 258, 77);
			setContentPane(content);
		} catch (Exception e)
		{
			e.printStackTrace();
		}
		pack();
		setResizable(false);
		// The size is the 258x77 image panel plus the window insets, set after pack so the insets
		// are known.
		setSize(
			258 + getInsets().left + getInsets().right,
			77 + getInsets().top + getInsets().bottom
		);
		Point center = AAGUI.instance().getLocation();
		Dimension size = AAGUI.instance().getSize();
		Dimension thisSize = getPreferredSize();
		// For a main window wider than 560 px, a fixed 552x407 stands in for its size, and the
		// dialog size comes from the content pane plus insets. For example, a main window at (100,
		// 50) and a 266x104 dialog put the dialog at (243, 201).
		if (size.width > 560)
		{
			size.width = 552;
			size.height = 407;
			thisSize.width = getContentPane().getPreferredSize().width + getInsets().left + getInsets().right;
			thisSize.height = getContentPane().getPreferredSize().height + getInsets().top + getInsets().bottom;
		}
		setLocation(
			(center.x + (size.width - thisSize.width) / 2),
			(center.y + (size.height - thisSize.height) / 2)
		);
		
		p.repaint();
	}
}
