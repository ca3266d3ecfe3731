package co.midalor.bigfishscenepack;

/**
 * Told the birth year picked in the year picker scene.
 */
public interface BigFishYearSelectionListener {
    /**
     * year arrives as an int, but BigFishSignUpData.birthYear holds it as text.
     */
    void onYearSelected(int year);
}
