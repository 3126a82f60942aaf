// Stand-in for the platform: listens to uploads on an attachment panel.
package kd.bos.form.control.events;

public interface UploadListener {
}
