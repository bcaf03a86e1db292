package IsletJ;

/**
 * Settings keys: the folders (with their file-name patterns) and the classifier file
 */
public enum Key {
    /**
     * Each key has its own folder or file and its own pattern.
     */
    TRAINING_DIR, ANALYSIS_DIR, PURITY_DIR, GT_DIR, OUTPUT_DIR, VALIDATION_DIR, CLASSIFIER_NAME
}
