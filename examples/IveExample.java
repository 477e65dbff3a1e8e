/*
 * Runs IveInterface through one life: it sizes the output, feeds one frame, renders, takes a
 * snapshot and releases it with done(), then calls render and done() again afterwards.
 */
import com.bramero.sdk.IveInterface;
import java.nio.ByteBuffer;

/**
 * Drives IveInterface once through its life. After `mvn -B test`, from the project's root:
 * java -cp target/classes -Djava.library.path=target/native examples/IveExample.java
 */
public class IveExample {
    public static void main(String[] args) {
        int width = 1280, height = 720;
        IveInterface ive = new IveInterface();
        ive.setOutputSize(width, height);
        // 1280 * 720 * 3 / 2 = 1,382,400 bytes; the snapshot buffer below takes 4 bytes a pixel,
        // 3,686,400 bytes.
        ive.setInputFrame(ByteBuffer.allocateDirect(width * height * 3 / 2), width, height);
        System.out.println("render while live: " + ive.render(width));
        ByteBuffer snapshot = ByteBuffer.allocateDirect(width * height * 4);
        ive.takeSnapshot(snapshot, width, height);
        System.out.println("snapshot of " + snapshot.capacity() + " bytes taken");
        ive.done();
        System.out.println("render after done(): " + ive.render(width));
        ive.done();
        System.out.println("second done() was harmless");
    }
}
