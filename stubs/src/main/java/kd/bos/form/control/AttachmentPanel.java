// Stand-in for the platform: the attachment panel; each file is a map with attPkId, name and url.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadListener;

public class AttachmentPanel extends Control {
    private final List<Map<String, Object>> attachments = new ArrayList<>();

    public AttachmentPanel(String key) {
        super(key);
    }

    public void addUploadListener(UploadListener listener) {
    }

    public List<Map<String, Object>> getAttachmentData() {
        return new ArrayList<>(attachments);
    }

    public void upload(List<Map<String, Object>> files) {
        attachments.addAll(files);
    }

    public void remove(Map<String, Object> file) {
        attachments.removeIf(item -> String.valueOf(item.get("attPkId")).equals(String.valueOf(file.get("attPkId"))));
    }
}
