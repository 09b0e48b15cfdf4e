package navigation;

/**
 * The screen MainActivity opens, passed as the "target_screen" extra. Enums are Serializable.
 */
public enum TargetScreen {
    HOME,
    CONVERSATIONS,
    RECEIVED_POSTS,
    PROFILE,
    SHOW_PROFILE
}
