// Stand-in for the Xiaomi push SDK (com.xiaomi.mipush.sdk.MiPushMessage), which no registry serves.
// A message as the MI push service hands it to PushMessageReceiver (Serializable, carried in an
// intent extra). passThrough 1 = pass-through message, 0 = notification message.
package com.xiaomi.mipush.sdk;

import java.io.Serializable;

public class MiPushMessage implements Serializable {

    private static final long serialVersionUID = 1L;

    private String messageId;
    private String content;
    private String alias;
    private String topic;
    private int passThrough;
    private boolean arrived;

    public MiPushMessage(String messageId, String content, String alias, String topic,
            int passThrough, boolean arrived) {
        this.messageId = messageId;
        this.content = content;
        this.alias = alias;
        this.topic = topic;
        this.passThrough = passThrough;
        this.arrived = arrived;
    }

    public String getContent() {
        return content;
    }

    public String getAlias() {
        return alias;
    }

    public String getTopic() {
        return topic;
    }

    public int getPassThrough() {
        return passThrough;
    }

    public boolean isArrivedMessage() {
        return arrived;
    }

    @Override
    public String toString() {
        return "messageId={" + messageId + "},passThrough={" + passThrough + "},alias={" + alias
                + "},topic={" + topic + "},content={" + content + "},isArrived={" + arrived + "}";
    }
}
