package helpers;

/**
 * The username rule checked before a new name is sent to the server: 3 to 30 characters, each an
 * ASCII letter, a digit, an underscore or a dot. The text arrives trimmed from the dialog, so
 * inner spaces are what it rejects, along with too short or too long names.
 */
public class UsernameValidator {

    public static boolean isValid(String username) {
        return username.matches("[A-Za-z0-9_.]{3,30}");
    }
}
