// Stand-in for the platform: the files of a message: names and contents.
package kd.bos.workflow.engine.msg.info;

import java.util.List;

public class MessageAttachment {
    private final List<String> names;
    private final List<byte[]> contents;

    public MessageAttachment(List<String> names, List<byte[]> contents) {
        this.names = names;
        this.contents = contents;
    }

    public List<String> getNames() {
        return names;
    }

    public List<byte[]> getContents() {
        return contents;
    }
}
