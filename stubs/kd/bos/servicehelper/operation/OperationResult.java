// Stand-in for the host platform: the outcome of an operation, with its messages.
package kd.bos.servicehelper.operation;

import java.util.List;

public class OperationResult {

    private final boolean success;
    private final int successCount;
    private final List<String> messages;

    OperationResult(boolean success, int successCount, List<String> messages) {
        this.success = success;
        this.successCount = successCount;
        this.messages = messages;
    }

    public boolean isSuccess() {
        return success;
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public String toString() {
        return (success ? "succeeded" : "failed") + ", entities done: " + successCount + ", messages: " + messages;
    }
}
