package ch.jaldania.common.models.user;

/**
 * A user of the JaldaNia server as others see it.
 */
public record UserInfo(long id, String mail) {
    /**
     * Stands for "no user", e.g. the sender of an unsigned message.
     */
    public static final UserInfo NULL_OBJECT = new UserInfo(-1, "");

    public long getId() {
        return id;
    }
}
