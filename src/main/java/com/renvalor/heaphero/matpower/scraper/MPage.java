package com.renvalor.heaphero.matpower.scraper;

/**
 * The Eclipse MAT report pages that are read, by path inside the unzipped report folder.
 */
public enum MPage {
    Overview("/pages/Overview.html"),
    LeakSuspects("/index.html"),
    ClassHistogram("/pages/Class_Histogram.html"),
    BiggestObjects("/pages/Biggest_Objects.html"),
    SystemProperties("/pages/System_Properties.html"),
    ThreadsOverview("/pages/Thread_Overview.html"),
    TopComponentIndex("/index.html");

    private final String filePath;

    MPage(String filePath) {
        this.filePath = filePath;
    }

    public String filePath() {
        return filePath;
    }
}
