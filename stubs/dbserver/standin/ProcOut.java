// Project's stand-in for SQL Server (a test/try tool, not part of the app): OUTPUT values and return status of a routine.
package standin;

import java.util.HashMap;
import java.util.Map;

/** Lets an H2 alias behind an RPC set OUTPUT parameters (0-based RPC position) and an explicit return status. */
public final class ProcOut {
    private static final ThreadLocal<Map<Integer, Object>> OUT = ThreadLocal.withInitial(HashMap::new);
    private static final ThreadLocal<Integer> STATUS = new ThreadLocal<>();

    private ProcOut() {
    }

    public static void out(int index, Object value) {
        OUT.get().put(index, value);
    }

    public static void returnStatus(int status) {
        STATUS.set(status);
    }

    static Map<Integer, Object> outs() {
        return OUT.get();
    }

    static Integer status() {
        return STATUS.get();
    }

    static void clear() {
        OUT.get().clear();
        STATUS.remove();
    }
}
