/*
 * A Swing dialog showing an animated loading image while a routine runs; closing it interrupts the
 * given thread.
 */
package view;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;

public class RoutineRunningView extends JDialog {

    public RoutineRunningView(JFrame parent, Thread initThread) {

        super(parent);

        setLayout(new BorderLayout());
        setTitle("Routine Running");
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ImageIcon loading = new ImageIcon(getClass().getClassLoader().getResource("images/Nano_Loader.gif"));

        getContentPane().add(new JLabel(loading), BorderLayout.CENTER);
        pack();
        // Keeps the height from pack but fixes the width at 200.
        setSize(new Dimension(200, this.getHeight()));

        // Once sized, the dialog is centered over the parent's screen location.
        // The parent must not be null.
        int x = parent.getX() + (parent.getWidth() - this.getWidth()) / 2;
        int y = parent.getY() + (parent.getHeight() - this.getHeight()) / 2;
        setLocation(x, y);

        // Closing only interrupts the thread; whether the routine stops depends on how that thread
        // handles interrupts.
        addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent e) {
                initThread.interrupt();
            }
        });
    }
}
