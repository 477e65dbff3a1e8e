/*
 * Checks that IveInterface renders once it has an output size and a frame. After done(), render
 * reports false, and setOutputSize, takeSnapshot and a second done() still return normally.
 */
package com.bramero.sdk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import org.junit.Test;

/** Plain JUnit, through the engine's stand-in (stubs/ive_engine.c) in target/native. */
public class IveInterfaceTest {
    @Test
    public void rendersWhileLiveAndNothingOnceDone() {
        IveInterface ive = new IveInterface();
        ive.setOutputSize(640, 480);
        ive.setInputFrame(ByteBuffer.allocateDirect(640 * 480 * 3 / 2), 640, 480);
        assertTrue(ive.render(640));

        ive.done();
        assertFalse(ive.render(640));
        // These calls come after done(); the test passes only if none of them throws.
        ive.setOutputSize(320, 240);
        ive.takeSnapshot(ByteBuffer.allocateDirect(320 * 240 * 4), 320, 240);
        // The stand-in frees the handle in nativeDone: a second free would abort the JVM.
        ive.done();
    }
}
