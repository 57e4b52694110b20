// Stand-in for the host platform: an operation stops and asks the user (the context says what to show).
package kd.bos.entity.operate.interaction;

import kd.bos.exception.KDBizException;

public class KDInteractionException extends KDBizException {
    private static final long serialVersionUID = 1L;
    private final InteractionContext interactionContext;

    public KDInteractionException(String message, InteractionContext interactionContext) {
        super(message == null || message.isEmpty() ? interactionContext.getSimpleMessage() : message);
        this.interactionContext = interactionContext;
    }

    public InteractionContext getInteractionContext() { return interactionContext; }
}
