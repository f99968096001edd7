/*
 * Reads two PNG eye images into bottom-up RGBA byte arrays, then creates an OpenXR instance with
 * the Vulkan enable2 extension and finds a head-mounted system for VulkanXrBackend, which supplies
 * the graphics binding, the readback buffers and the upload into swapchain images. runSession
 * creates a session, polls events until it reaches READY, begins it, and makes a LOCAL reference
 * space plus one swapchain whose two array layers hold the left and right eye. Each frame waits,
 * begins, locates both views, copies the eye bytes into the backend, uploads them into an acquired
 * image, releases it and ends the frame with one projection layer. Teardown runs in reverse:
 * swapchain, space and session inside runSession, then the backend closes, then the instance is
 * destroyed.
 */
package org.belteren.client_vr.provider.openxr;

import static org.belteren.client_vr.provider.openxr.VulkanXrBackend.EYE_HEIGHT;
import static org.belteren.client_vr.provider.openxr.VulkanXrBackend.EYE_WIDTH;
import static org.belteren.client_vr.provider.openxr.VulkanXrBackend.checkXr;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.IntBuffer;
import java.nio.LongBuffer;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.KHRVulkanEnable2;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrCompositionLayerProjection;
import org.lwjgl.openxr.XrCompositionLayerProjectionView;
import org.lwjgl.openxr.XrEventDataBuffer;
import org.lwjgl.openxr.XrEventDataSessionStateChanged;
import org.lwjgl.openxr.XrFrameEndInfo;
import org.lwjgl.openxr.XrFrameState;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.openxr.XrInstanceCreateInfo;
import org.lwjgl.openxr.XrReferenceSpaceCreateInfo;
import org.lwjgl.openxr.XrSession;
import org.lwjgl.openxr.XrSessionBeginInfo;
import org.lwjgl.openxr.XrSessionCreateInfo;
import org.lwjgl.openxr.XrSpace;
import org.lwjgl.openxr.XrSwapchain;
import org.lwjgl.openxr.XrSwapchainCreateInfo;
import org.lwjgl.openxr.XrSwapchainImageBaseHeader;
import org.lwjgl.openxr.XrSwapchainImageVulkan2KHR;
import org.lwjgl.openxr.XrSwapchainImageWaitInfo;
import org.lwjgl.openxr.XrSystemGetInfo;
import org.lwjgl.openxr.XrView;
import org.lwjgl.openxr.XrViewLocateInfo;
import org.lwjgl.openxr.XrViewState;
import org.lwjgl.system.MemoryStack;

/** Does the game's and the OpenXR provider's part: shows two eye images on the headset for some frames. */
public final class VulkanXrStart {
    private VulkanXrStart() {
    }

    /**
     * Takes the left and right PNG paths plus an optional frame count that defaults to 1. With
     * fewer than two arguments it exits with status 2, and a non-numeric count makes
     * Integer.parseInt throw. A count of zero or less skips the frame loop, but the session is
     * still created and destroyed.
     */
    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: VulkanXrStart <left.png> <right.png> [frames]");
            System.exit(2);
        }
        byte[][] eyes = {readEye(args[0]), readEye(args[1])};
        int frames = args.length > 2 ? Integer.parseInt(args[2]) : 1;
        // Every struct allocated in this method and in runSession lives on this one stack frame
        // and is freed when the try block ends.
        try (MemoryStack stack = MemoryStack.stackPush()) {
            XrInstance instance = createInstance(stack);
            long systemId = headMountedSystem(instance, stack);
            // The backend's try-with-resources closes it before xrDestroyInstance below, so Vulkan
            // objects tied to the instance are gone first.
            try (VulkanXrBackend backend = VulkanXrBackend.create(instance, systemId, stack)) {
                runSession(instance, systemId, backend, eyes, frames, stack);
            }
            checkXr(XR10.xrDestroyInstance(instance), "xrDestroyInstance");
        }
    }

    /** Reads a PNG into RGBA, bottom row first, as glReadPixels leaves the game's eye. */
    private static byte[] readEye(String path) throws IOException {
        BufferedImage image = ImageIO.read(new File(path));
        // ImageIO.read returns null when no reader recognises the file, so an unreadable file and
        // a wrong size both exit with status 1.
        if (image == null || image.getWidth() != EYE_WIDTH || image.getHeight() != EYE_HEIGHT) {
            System.err.println(path + ": expected a " + EYE_WIDTH + "x" + EYE_HEIGHT + " PNG");
            System.exit(1);
        }
        // getRGB returns packed ARGB ints in row-major order with the top row first, and opaque
        // images report alpha 255.
        int[] argb = image.getRGB(0, 0, EYE_WIDTH, EYE_HEIGHT, null, 0, EYE_WIDTH);
        byte[] rgba = new byte[argb.length * 4];
        for (int i = 0; i < argb.length; i++) {
            // The row is flipped while the column is kept. For example, pixel i = 0 (top-left, row
            // 0, column 0) lands at byte offset (EYE_HEIGHT - 1) * EYE_WIDTH * 4, which is the
            // start of the last row.
            int offset = ((EYE_HEIGHT - 1 - i / EYE_WIDTH) * EYE_WIDTH + i % EYE_WIDTH) * 4;
            // The bytes are stored as R, G, B, A, and each byte cast keeps only the low 8 bits of
            // the shifted value.
            rgba[offset] = (byte) (argb[i] >> 16);
            rgba[offset + 1] = (byte) (argb[i] >> 8);
            rgba[offset + 2] = (byte) argb[i];
            rgba[offset + 3] = (byte) (argb[i] >>> 24);
        }
        return rgba;
    }

    static XrInstance createInstance(MemoryStack stack) {
        // Only the XR_KHR_vulkan_enable2 extension is enabled. The backend relies on it for the
        // Vulkan graphics binding and swapchain images.
        XrInstanceCreateInfo info = XrInstanceCreateInfo
                .calloc(stack)
                .type$Default()
                .applicationInfo(application -> application
                        .applicationName(stack.UTF8("DigammaXR"))
                        .apiVersion(XR10.XR_CURRENT_API_VERSION))
                .enabledExtensionNames(stack.pointers(stack.UTF8(KHRVulkanEnable2.XR_KHR_VULKAN_ENABLE2_EXTENSION_NAME)));
        PointerBuffer handle = stack.mallocPointer(1);
        checkXr(XR10.xrCreateInstance(info, handle), "xrCreateInstance");
        // The handle is wrapped with its create info so LWJGL can load the function pointers for
        // the enabled extension.
        return new XrInstance(handle.get(0), info);
    }

    static long headMountedSystem(XrInstance instance, MemoryStack stack) {
        LongBuffer systemId = stack.mallocLong(1);
        // Asks for the head-mounted display form factor only, and returns the runtime's system id
        // for it.
        checkXr(XR10.xrGetSystem(
                        instance,
                        XrSystemGetInfo
                                .calloc(stack)
                                .type$Default()
                                .formFactor(XR10.XR_FORM_FACTOR_HEAD_MOUNTED_DISPLAY),
                        systemId),
                "xrGetSystem");
        return systemId.get(0);
    }

    private static void runSession(XrInstance instance, long systemId, VulkanXrBackend backend, byte[][] eyes,
                                   int frames, MemoryStack stack) {
        // This single handle buffer is reused for the session, the space and the swapchain. Each
        // value is read out right after its create call, before the next call overwrites it.
        PointerBuffer handle = stack.mallocPointer(1);
        checkXr(XR10.xrCreateSession(
                        instance,
                        XrSessionCreateInfo
                                .calloc(stack)
                                .type$Default()
                                .next(backend.graphicsBinding(stack).address())
                                .systemId(systemId),
                        handle),
                "xrCreateSession");
        XrSession session = new XrSession(handle.get(0), instance);
        XrEventDataBuffer event = XrEventDataBuffer.calloc(stack);
        // Skips every event until a session-state change reaches READY. The type is reset before
        // each poll so the runtime receives a generic event buffer again, rather than the previous
        // event's type.
        do {
            event.type$Default();
            checkXr(XR10.xrPollEvent(instance, event), "xrPollEvent");
        } while (event.type() != XR10.XR_TYPE_EVENT_DATA_SESSION_STATE_CHANGED
                || XrEventDataSessionStateChanged.create(event.address()).state() != XR10.XR_SESSION_STATE_READY);
        checkXr(XR10.xrBeginSession(
                        session,
                        XrSessionBeginInfo
                                .calloc(stack)
                                .type$Default()
                                .primaryViewConfigurationType(XR10.XR_VIEW_CONFIGURATION_TYPE_PRIMARY_STEREO)),
                "xrBeginSession");
        checkXr(XR10.xrCreateReferenceSpace(
                        session,
                        XrReferenceSpaceCreateInfo
                                .calloc(stack)
                                .type$Default()
                                .referenceSpaceType(XR10.XR_REFERENCE_SPACE_TYPE_LOCAL)
                                .poseInReferenceSpace(pose -> pose.orientation(orientation -> orientation.w(1))),
                        handle),
                "xrCreateReferenceSpace");
        XrSpace space = new XrSpace(handle.get(0), session);
        // A single swapchain holds both eyes as array layers 0 and 1. TRANSFER_DST lets the
        // backend copy pixels into it, and its size and format match the backend's eye buffers.
        checkXr(XR10.xrCreateSwapchain(
                        session,
                        XrSwapchainCreateInfo
                                .calloc(stack)
                                .type$Default()
                                .usageFlags(XR10.XR_SWAPCHAIN_USAGE_COLOR_ATTACHMENT_BIT
                                        | XR10.XR_SWAPCHAIN_USAGE_TRANSFER_DST_BIT)
                                .format(VulkanXrBackend.FORMAT)
                                .sampleCount(1)
                                .width(EYE_WIDTH)
                                .height(EYE_HEIGHT)
                                .faceCount(1)
                                .arraySize(2)
                                .mipCount(1),
                        handle),
                "xrCreateSwapchain");
        XrSwapchain swapchain = new XrSwapchain(handle.get(0), session);
        IntBuffer count = stack.mallocInt(1);
        // This is the two-call enumeration. The first call with null only reports how many images
        // there are, and the second fills that many Vulkan image structs whose types were set
        // beforehand.
        checkXr(XR10.xrEnumerateSwapchainImages(swapchain, count, null), "xrEnumerateSwapchainImages");
        XrSwapchainImageVulkan2KHR.Buffer images = XrSwapchainImageVulkan2KHR.calloc(count.get(0), stack);
        images.forEach(image -> image.type$Default());
        checkXr(XR10.xrEnumerateSwapchainImages(swapchain, count, XrSwapchainImageBaseHeader.create(images)),
                "xrEnumerateSwapchainImages");
        // Records, per swapchain image and per layer, whether the layer has already received
        // content. The count is read here because xrLocateViews overwrites the same buffer later.
        boolean[][] initialized = new boolean[count.get(0)][2];

        // The frame structs are allocated once and refilled every frame, so the loop adds nothing
        // to the stack.
        XrFrameState frameState = XrFrameState.calloc(stack).type$Default();
        XrViewLocateInfo locateInfo = XrViewLocateInfo
                .calloc(stack)
                .type$Default()
                .viewConfigurationType(XR10.XR_VIEW_CONFIGURATION_TYPE_PRIMARY_STEREO)
                .space(space);
        XrViewState viewState = XrViewState.calloc(stack).type$Default();
        XrView.Buffer views = XrView.calloc(2, stack);
        views.forEach(XrView::type$Default);
        XrSwapchainImageWaitInfo waitInfo = XrSwapchainImageWaitInfo
                .calloc(stack)
                .type$Default()
                .timeout(XR10.XR_INFINITE_DURATION);
        XrCompositionLayerProjectionView.Buffer projectionViews = XrCompositionLayerProjectionView.calloc(2, stack);
        XrCompositionLayerProjection layer = XrCompositionLayerProjection
                .calloc(stack)
                .type$Default()
                .space(space)
                .views(projectionViews);
        XrFrameEndInfo endInfo = XrFrameEndInfo
                .calloc(stack)
                .type$Default()
                .environmentBlendMode(XR10.XR_ENVIRONMENT_BLEND_MODE_OPAQUE)
                .layers(stack.pointers(layer));
        IntBuffer index = stack.mallocInt(1);
        // Within each frame the order is fixed: xrWaitFrame before xrBeginFrame, acquire, wait,
        // write, then release before xrEndFrame references the image.
        for (int frame = 0; frame < frames; frame++) {
            checkXr(XR10.xrWaitFrame(session, null, frameState), "xrWaitFrame");
            checkXr(XR10.xrBeginFrame(session, null), "xrBeginFrame");
            // The predicted display time from xrWaitFrame is used both to locate the views and to
            // end the frame.
            locateInfo.displayTime(frameState.predictedDisplayTime());
            // Here count receives the number of views written into the two-entry views buffer.
            checkXr(XR10.xrLocateViews(session, locateInfo, viewState, count, views), "xrLocateViews");
            for (int eye = 0; eye < 2; eye++) {
                // The same eye bytes are copied to the start of each readback buffer on every
                // frame.
                backend.readbackBuffer(eye).put(0, eyes[eye]);
            }
            checkXr(XR10.xrAcquireSwapchainImage(swapchain, null, index), "xrAcquireSwapchainImage");
            checkXr(XR10.xrWaitSwapchainImage(swapchain, waitInfo), "xrWaitSwapchainImage");
            // The flags are passed before they are set true, so the first upload into an image
            // sees false for both layers. With three images and four frames, frames 1 to 3 get
            // [false, false] and the reused image on frame 4 gets [true, true].
            backend.uploadStereo(images.get(index.get(0)).image(), initialized[index.get(0)]);
            Arrays.fill(initialized[index.get(0)], true);
            checkXr(XR10.xrReleaseSwapchainImage(swapchain, null), "xrReleaseSwapchainImage");
            for (int eye = 0; eye < 2; eye++) {
                // The loop variable is copied into a final local because the lambda below captures
                // it.
                final int arrayLayer = eye;
                // Each view takes its pose and field of view from the located view and points at
                // its own array layer. The rect offset stays zero from calloc.
                projectionViews.get(eye)
                        .type$Default()
                        .pose(views.get(eye).pose())
                        .fov(views.get(eye).fov())
                        .subImage(subImage -> subImage
                                .swapchain(swapchain)
                                .imageArrayIndex(arrayLayer)
                                .imageRect(rect -> rect.extent(extent -> extent.set(EYE_WIDTH, EYE_HEIGHT))));
            }
            checkXr(XR10.xrEndFrame(session, endInfo.displayTime(frameState.predictedDisplayTime())), "xrEndFrame");
        }
        // Objects are destroyed in the reverse of their creation order.
        checkXr(XR10.xrDestroySwapchain(swapchain), "xrDestroySwapchain");
        checkXr(XR10.xrDestroySpace(space), "xrDestroySpace");
        checkXr(XR10.xrDestroySession(session), "xrDestroySession");
    }
}
