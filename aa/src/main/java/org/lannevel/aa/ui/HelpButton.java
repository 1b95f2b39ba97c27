package org.lannevel.aa.ui;

import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JOptionPane;

/**
 * Small question mark button that pops up a modal dialog with
 * the specified help text.
 */
public class HelpButton extends JButton {
    /**
     * Loaded once at class initialisation. A missing aa_bundle makes the class fail to initialise.
     */
    private static final ResourceBundle res = ResourceBundle.getBundle("aa_bundle");

    /** Override. */
    public boolean isFocusTraversable() {
        // Kept out of focus traversal, so tabbing skips the help buttons.
        return false;
    }

    /**
     * C'tor.
     * @param   helpText    Help text to pop up when button pressed; this should already
     * be translated into the desired locale.
     */
    public HelpButton(final String helpText) {
        super("?");
        setMargin(new Insets(2, 2, 2, 2));
        setAlignmentY(JComponent.CENTER_ALIGNMENT);
        setMaximumSize(getPreferredSize());
        setBorderPainted(false);
        // Attach action listener
        if (helpText != null) {
            // The bundle must contain HelpButton.helpDialogTitle; a missing key only fails when
            // the button is clicked.
            addActionListener(new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    JOptionPane.showMessageDialog(
                        HelpButton.this,
                        LineBreaker.breakLine(helpText, 72),
                        res.getString("HelpButton.helpDialogTitle"),
                        JOptionPane.INFORMATION_MESSAGE
                    );
                }
            });
        }
        else {
            // With no help text the button stays visible but cannot be pressed.
            setEnabled(false);
        }
    }    
}
