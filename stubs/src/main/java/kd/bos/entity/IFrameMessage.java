// Stand-in for the platform's kd.bos.entity.IFrameMessage: a message to an embedded page.
package kd.bos.entity;

public class IFrameMessage {
    private String type;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    @Override
    public String toString() {
        return type;
    }
}
