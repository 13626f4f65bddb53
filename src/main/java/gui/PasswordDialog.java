/*
 * Shows a password prompt and reports the result through two callbacks, not a return value.
 * Pressing Enter compares the typed text with the required password, runs the pass or fail action,
 * and disposes the dialog. Closing the window runs the fail action instead.
 */
package gui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Objects;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import utilities.Constants;

public class PasswordDialog extends JDialog {
	private String mPassword = "";
	private Runnable mActionPass;
	private Runnable mActionFail;
	
	public PasswordDialog(Frame owner, String passwordReq, Runnable actionPass, Runnable actionFail) {
		super(owner, "Enter The Password", false);
		mPassword = passwordReq;
		// Both callbacks are checked here, so a null fails when the dialog is built rather than
		// later inside an event handler.
		mActionPass = Objects.requireNonNull(actionPass);
		mActionFail = Objects.requireNonNull(actionFail);
		
		JPanel mainPanel = new JPanel(new BorderLayout());
		
		JLabel message = new JLabel("Enter your password to unlock", JLabel.CENTER);
		message.setFont(Constants.arial4i);
		
		JPasswordField passwordField = new JPasswordField(20);
		passwordField.addActionListener(e -> {
			if(String.valueOf(passwordField.getPassword()).equals(mPassword))
			{
				mActionPass.run();
				dispose();
			}
			else
			{
				mActionFail.run();
				// The fail action runs before this message box blocks. The dispose() call after it
				// does not raise windowClosing, so the fail action runs once per wrong entry.
				JOptionPane.showMessageDialog(PasswordDialog.this, "Invalid Password");
				dispose();
			}
		});
		mainPanel.add(message, BorderLayout.CENTER);
		mainPanel.add(passwordField, BorderLayout.SOUTH);
		
		add(mainPanel);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
				mActionFail.run();
			}
		});
		
		setPreferredSize(new Dimension(300, 100));
		setResizable(false);
		// This overrides the non-modal flag passed to super and makes the dialog modal with the
		// default modality type.
		setModalityType(DEFAULT_MODALITY_TYPE);
		setLocationRelativeTo(null);
		pack();
	}
}
