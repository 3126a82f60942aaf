// Stand-in for the platform: the application log; a log entry is printed.
package kd.bos.log.api;

public interface ILogService {
    default void addLog(AppLogInfo info) {
        System.out.println("log: " + info);
    }
}
