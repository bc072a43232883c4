// Stand-in for Mixin's CallbackInfo: handed to each woven handler.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
}
