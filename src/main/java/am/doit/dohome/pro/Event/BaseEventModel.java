package am.doit.dohome.pro.Event;

/**
 * EventBus event: a code from BulbEvent and the data that goes with it.
 */
public class BaseEventModel<T> {
    private int code;
    private T data;

    /**
     * Both fields are fixed at construction; nothing stops data from being null.
     */
    public BaseEventModel(int code, T data) {
        this.code = code;
        this.data = data;
    }

    public int getCode() {
        return code;
    }

    public T getData() {
        return data;
    }
}
