package IsletJ;

public enum RunningMode {
    /**
     * Each mode reads its images from its own input folder key.
     */
    TRAINING(Key.TRAINING_DIR), ANALYSIS(Key.ANALYSIS_DIR), PURITY(Key.PURITY_DIR);

    private final Key dirIn;

    RunningMode(Key dirIn) {
        this.dirIn = dirIn;
    }

    /**
     * The key of this mode's input folder
     */
    public Key dirIn() {
        return dirIn;
    }
}
