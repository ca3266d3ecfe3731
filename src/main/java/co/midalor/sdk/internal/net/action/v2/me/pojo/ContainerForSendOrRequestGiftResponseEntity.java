package co.midalor.sdk.internal.net.action.v2.me.pojo;

import java.io.Serializable;
import java.util.List;

/**
 * The users a gift was sent to or requested from, and the ones that failed with their messages.
 */
public class ContainerForSendOrRequestGiftResponseEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Users a gift reached; failed users are listed apart, each with its message.
     */
    public List<String> succeeded;

    public List<SendGiftFailure> failed;

    public static class SendGiftFailure implements Serializable {

        private static final long serialVersionUID = 1L;

        public String uuid;

        public String msg;
    }
}
