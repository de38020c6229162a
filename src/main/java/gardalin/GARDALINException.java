package gardalin;

/**
 * {@link Exception} that takes an opaque integer code and a message.
 */
public class GARDALINException extends Exception {
    private int m_Code;

    /**
     * The code is stored as given and is never interpreted by this class.
     */
    public GARDALINException(int code, String message) {
        super(message);
        m_Code = code;
    }

    public int getCode() {
        return m_Code;
    }

}
