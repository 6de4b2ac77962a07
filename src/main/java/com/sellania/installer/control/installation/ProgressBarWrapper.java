package com.sellania.installer.control.installation;

import javax.swing.JProgressBar;

/**
 * Extends the progress bar with a function to easily update the progress bar
 * during command or file execution.
 *
 */
public class ProgressBarWrapper
{
    private final int PROGRESS_STEP_SMALL = 10;
    private final int FILE_PROGRESS_MAX = 180;
    /**
     * The overall maximum of 600 splits into 180 for files and 400 for scripts. The rest is filled
     * by small steps at 10 each.
     */
    private final int SCRIPT_PROGRESS_MAX = (600/3)*2;
    /**
     * Is the visible progress during download and background commands.
     */
    private JProgressBar overallProgress;

    /**
     * Used to compute the current progress of file download.
     */
    private double fileProgressMaxDivider = 1;

    private double fileProgressCountDivider = 1;

    /**
     * Is the current progress of file download.
     */
    private int fileProgress = 0;

    /**
     * Is the current progress of background commands.
     */
    private int scriptProgress = 0;

    /**
     * Counts all small step increases. A small increase is e.g. one different
     * shell command.
     */
    private int smallStepCounter = 0;

    /**
     * Constructor initializes the progress bar with a maximum of 600.
     */
    public ProgressBarWrapper()
    {
        this.overallProgress = new ProgressBarWithNumber(0, 600);
        this.overallProgress.setStringPainted(true);
    }

    public JProgressBar getOverallProgress()
    {
        return this.overallProgress;
    }

    public int getOverallMax()
    {
        return this.overallProgress.getMaximum();
    }

    /**
     * Must be called once before setFileProgress.
     *
     * @param max
     */
    public void setFileProgressMax(long max, int count)
    {
        // Dividers map bytes and file count onto 0 to 180. A max of 0 divides by zero, and later
        // progress then becomes infinite or NaN.
        this.fileProgressMaxDivider = (double)max/this.FILE_PROGRESS_MAX;
        this.fileProgressCountDivider = (double)count/this.FILE_PROGRESS_MAX;
        // Resets the visible bar only; the script and small-step totals are added again on the
        // next update.
        this.overallProgress.setValue(0);
    }

    public int getOverallValue()
    {
        return this.overallProgress.getValue();
    }

    public void setFileProgress(long value, int count)
    {
        double byteProgress = value/this.fileProgressMaxDivider;
        double countProgress = count/this.fileProgressCountDivider;
        // Averages byte and count progress. For example 90 of 180 by bytes and 180 of 180 by count
        // gives 135.
        this.fileProgress = (int)(byteProgress+countProgress)/2;
        updateProgress();
    }

    public void setScriptProgress(int value, int max)
    {
        // Value is capped at max so scripts never add more than 400.
        if(value > max)
        {
            value = max;
        }
        double divider = (double) max/this.SCRIPT_PROGRESS_MAX;
        // For example 5 of 10 scripts gives a divider of 0.025, so this adds 200.
        this.scriptProgress = (int)(value/divider);
        updateProgress();
    }

    public void addSmallProgress()
    {
        // Only counts the step; the bar updates on the next file or script progress call.
        this.smallStepCounter++;
   }

    private void updateProgress()
    {
        int smallStepProgress = this.smallStepCounter*this.PROGRESS_STEP_SMALL;
        this.overallProgress.setValue(this.fileProgress+this.scriptProgress+smallStepProgress);
        this.overallProgress.repaint();
    }

    public void setFinish()
    {
        this.overallProgress.setValue(this.overallProgress.getMaximum());
    }
}
