package com.generic.unix.drivers.jscan.scan;

import com.generic.unix.drivers.jprint.util.Debug;
import com.generic.unix.drivers.jprint.util.ImageLoader;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JWindow;

//  -------------------------------------------------------------------
// This class is a general Utility class used to display an image on a
// window while some long processing goes on in the background, until
// it is disposed of.
//  -------------------------------------------------------------------
class SplashWindow extends JWindow
{
    private JProgressBar progress;
    int i=0;
    /**
     * max is the bar's upper bound; dispose() fills the bar to it just before the window closes.
     */
    int max = 150;

    public SplashWindow(String filename, JFrame frame)
    {
        super(frame);
        JPanel content = new JPanel();
        content.setLayout(new BorderLayout());
        ImageLoader l = new ImageLoader();
        JLabel label =  new JLabel(l.getJarImage(filename));
        Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
        Dimension labelSize = label.getPreferredSize();
        // Orientation 0 is horizontal and the range runs from 0 to max, so a value of 150 is a
        // full bar.
        progress =  new JProgressBar(0, 0,max);
        progress.setPreferredSize( new Dimension( labelSize.width, 5 ) );
        progress.setBackground(Color.white);
        progress.setForeground(new Color( 0x024072 ));
        // In indeterminate mode the bar animates on its own, and values passed to updateBar are
        // stored but not drawn.
        progress.setIndeterminate(true);
        progress.setBorderPainted(false);
        progress.setValue(10);
        content.add(label, BorderLayout.CENTER);
        content.add(progress, BorderLayout.SOUTH);
        Container contentPane = getContentPane();
        contentPane.add(content, BorderLayout.CENTER);
        pack();
        // Centering uses the label size, not the packed window, so the 5-pixel bar sits just below
        // center. A 400x300 label on a 1280x1024 screen puts the corner at (440, 362).
        setLocation(screenSize.width/2 - (labelSize.width/2),
                    screenSize.height/2 - (labelSize.height/2));
        addMouseListener(new MouseAdapter() {
                public void mousePressed(MouseEvent e) {
                }
            });

        setVisible(true);

        toFront();

    }
    // ------------------------------------------------------------------------
    // This method updates the size of the progress bar to reflect the
    // progress of the operation relative to the size of the bar.
    // ------------------------------------------------------------------------
    public void updateBar(int newValue) {
        progress.setValue(newValue);
    }


    public void dispose()
    {
        // The bar is shown full and held for 100 ms so the user sees it. An interrupt only cuts
        // the pause short, and the window is still disposed.
        this.updateBar(max);
        try {
            Thread.sleep(100);
        } catch(InterruptedException e) {
            if(Debug.DEBUG)
            {
                e.printStackTrace();
            }
        }
        super.dispose();
    }
}
