/*
 * Two tests drive the OpenXR path through the runtime configured by the environment. One writes
 * gradient PNGs, runs VulkanXrStart.main for four frames and compares each eye's PPM output byte
 * for byte with the source pixels. The other checks that the backend rejects out-of-range eye and
 * layer arguments and tolerates a second close.
 */
package org.belteren.client_vr.provider.openxr;

import static org.belteren.client_vr.provider.openxr.VulkanXrBackend.EYE_HEIGHT;
import static org.belteren.client_vr.provider.openxr.VulkanXrBackend.EYE_WIDTH;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.system.MemoryStack;

// Runs against the stand-in runtime that surefire's XR_RUNTIME_JSON names; it writes what it shows to XR_STANDIN_OUT.
final class VulkanXrBackendTest {
    @TempDir
    Path folder;

    @Test
    void headsetShowsEachEyeUprightInItsOwnLayer() throws IOException {
        // This is the folder where eye0.ppm and eye1.ppm appear. If the variable is unset, Path.of
        // receives null and throws.
        Path shown = Path.of(System.getenv("XR_STANDIN_OUT"));
        String[] args = {folder.resolve("left.png").toString(), folder.resolve("right.png").toString(), "4"};
        BufferedImage[] eyes = new BufferedImage[2];
        for (int eye = 0; eye < 2; eye++) {
            // red tells the eyes apart, green top from bottom, blue left from right
            eyes[eye] = new BufferedImage(EYE_WIDTH, EYE_HEIGHT, BufferedImage.TYPE_INT_RGB);
            for (int y = 0; y < EYE_HEIGHT; y++) {
                for (int x = 0; x < EYE_WIDTH; x++) {
                    // Red is 20 for eye 0 and 220 for eye 1, green rises from 0 at the top row,
                    // and blue rises from 0 at the left column. A swapped, flipped or mirrored eye
                    // therefore changes the bytes.
                    eyes[eye].setRGB(x, y, (eye * 200 + 20) << 16 | (y * 255 / EYE_HEIGHT) << 8 | x * 255 / EYE_WIDTH);
                }
            }
            ImageIO.write(eyes[eye], "png", new File(args[eye]));
            // Old output is removed so a file left by an earlier run cannot satisfy the assertion.
            Files.deleteIfExists(shown.resolve("eye" + eye + ".ppm"));
        }

        // four frames: the stand-in's swapchain has three images, so one is reused with both layers initialized
        VulkanXrStart.main(args);

        for (int eye = 0; eye < 2; eye++) {
            ByteArrayOutputStream expected = new ByteArrayOutputStream();
            // The expected P6 rows run top to bottom exactly as in the PNG, so the output matches
            // only if the runtime received each eye upright.
            expected.writeBytes(("P6\n" + EYE_WIDTH + " " + EYE_HEIGHT + "\n255\n").getBytes(StandardCharsets.US_ASCII));
            for (int y = 0; y < EYE_HEIGHT; y++) {
                for (int x = 0; x < EYE_WIDTH; x++) {
                    int rgb = eyes[eye].getRGB(x, y);
                    // write(int) keeps only the low 8 bits, so the shifted value yields one
                    // channel without masking.
                    expected.write(rgb >> 16);
                    expected.write(rgb >> 8);
                    expected.write(rgb);
                }
            }
            assertArrayEquals(expected.toByteArray(), Files.readAllBytes(shown.resolve("eye" + eye + ".ppm")),
                    "eye" + eye + ".ppm");
        }
    }

    @Test
    void refusesLayersOutsideTheStereoPairAndClosesOnce() {
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XrInstance instance = VulkanXrStart.createInstance(stack);
            VulkanXrBackend backend = VulkanXrBackend.create(instance, VulkanXrStart.headMountedSystem(instance, stack), stack);
            // The indexes -1 and 2 fall outside the two eyes, and a one-entry flag array does not
            // cover both layers. All three must throw IllegalArgumentException.
            assertThrows(IllegalArgumentException.class, () -> backend.readbackBuffer(-1));
            assertThrows(IllegalArgumentException.class, () -> backend.readbackBuffer(2));
            assertThrows(IllegalArgumentException.class, () -> backend.uploadStereo(0, new boolean[1]));
            // A second close must not throw.
            backend.close();
            backend.close();
            // The instance is destroyed only after the backend is closed, and its result is not
            // checked here.
            XR10.xrDestroyInstance(instance);
        }
    }
}
