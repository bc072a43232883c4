// Stand-in for Mixin's CallbackInfoReturnable: holds the target's return value at RETURN.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfoReturnable<R> extends CallbackInfo {
    private final R returnValue;

    public CallbackInfoReturnable() {
        this(null);
    }

    public CallbackInfoReturnable(R returnValue) {
        this.returnValue = returnValue;
    }

    public R getReturnValue() {
        return returnValue;
    }
}
