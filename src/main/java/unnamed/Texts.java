/*
 * Holds every user-visible string: wait-screen texts, result lines, and labels for commands, forms
 * and the menu. Each array is indexed by Globals.language and holds one language.
 */
package unnamed;

public final class Texts {
    public static final String[] registeringText = {"Registering..."};
    public static final String[] updatingAccountText = {"Updating account..."};
    public static final String[] downloadingText = {"Downloading..."};
    public static final String[] loadingPuzzleText = {"Loading puzzle..."};
    public static final String[] sendingSolutionText = {"Sending solution..."};
    public static final String[] loadingRatingsText = {"Loading ratings..."};
    public static final String[] updatingRatingsText = {"Updating ratings..."};
    /**
     * Prefixes are followed directly by a value, as in "Puzzles solved: 1".
     */
    public static final String[] solvedPrefix = {"Puzzles solved: "};
    /**
     * Globals.formatWithText puts a value in place of '%'. The tests expect lines such as "Score
     * 100 for Easy", where the difficulty name follows.
     */
    public static final String[] scoreFormat = {"Score % for "};
    public static final String[] bonusFormat = {"Bonus % for "};
    public static final String[] rankFormat = {"Your rank: %"};
    public static final String[] negativeRankFormat = {"Solve % more puzzles to get a rank"};
    public static final String[] currentRankPrefix = {"Current rank: "};
    public static final String[] ratingsTitleText = {"Top 10: "};
    public static final String[] placeHeaderText = {"#"};
    public static final String[] nameHeaderText = {"Name"};
    public static final String[] scoreHeaderText = {"Score"};
    public static final String[] okText = {"OK"};
    public static final String[] exitText = {"Exit"};
    public static final String[] backText = {"Back"};
    public static final String[] sendText = {"Send"};
    public static final String[] nameText = {"Name"};
    public static final String[] passwordText = {"Password"};
    public static final String[] newPasswordText = {"New password"};
    public static final String[] verificationCodeText = {"Verification code"};
    public static final String[] difficultyText = {"Difficulty"};
    public static final String[] registerText = {"Register"};
    public static final String[] changePasswordText = {"Change password"};
    /**
     * Indexed by difficulty 0 to 2, in the same order as the account form's choices.
     */
    public static final String[][] difficultyNames = {{"Easy", "Medium", "Hard"}};
    /**
     * The item order must match GameMidlet's screen numbers 0 to 5.
     */
    public static final String[][] menuItems = {{"Puzzle", "New puzzle", "Ratings", "News", "Account", "Exit"}};
}
