package co.midalor.bigfishscenepack;

/**
 * The choices a user made while signing up: newsletter consent and birth year with its COPPA
 * outcome.
 */
public class BigFishSignUpData {
    public boolean acceptedNewsletter;
    /**
     * The COPPA outcome belongs to birthYear, so set the two together so they always agree.
     */
    public boolean passedCoppaCheck;
    /**
     * birthYear is text, while the year picker reports an int, so convert it when copying.
     */
    public String birthYear;
}
