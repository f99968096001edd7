/*
 * Creates a Vulkan instance and device through the OpenXR Vulkan-enable2 extension, then pushes
 * CPU-side stereo pixels into a two-layer swapchain image. create asks the runtime for its API
 * range, the physical device and the created handles. It then builds a single queue, a resettable
 * command buffer, a fence, a persistently mapped staging buffer and a native read-back buffer.
 * Callers fill the two views returned by readbackBuffer, then call uploadStereo, which flips rows
 * into staging, records layout barriers and a buffer-to-image copy, submits and blocks until the
 * GPU finishes. graphicsBinding hands the same instance, device and queue to session creation, and
 * close releases everything in reverse order.
 */
package org.belteren.client_vr.provider.openxr;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.nio.LongBuffer;

import org.lwjgl.PointerBuffer;
import org.lwjgl.openxr.KHRVulkanEnable2;
import org.lwjgl.openxr.XR10;
import org.lwjgl.openxr.XrGraphicsBindingVulkan2KHR;
import org.lwjgl.openxr.XrGraphicsRequirementsVulkan2KHR;
import org.lwjgl.openxr.XrInstance;
import org.lwjgl.openxr.XrVulkanDeviceCreateInfoKHR;
import org.lwjgl.openxr.XrVulkanGraphicsDeviceGetInfoKHR;
import org.lwjgl.openxr.XrVulkanInstanceCreateInfoKHR;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;
import org.lwjgl.vulkan.VK;
import org.lwjgl.vulkan.VK10;
import org.lwjgl.vulkan.VkApplicationInfo;
import org.lwjgl.vulkan.VkBufferCreateInfo;
import org.lwjgl.vulkan.VkBufferImageCopy;
import org.lwjgl.vulkan.VkCommandBuffer;
import org.lwjgl.vulkan.VkCommandBufferAllocateInfo;
import org.lwjgl.vulkan.VkCommandBufferBeginInfo;
import org.lwjgl.vulkan.VkCommandPoolCreateInfo;
import org.lwjgl.vulkan.VkDevice;
import org.lwjgl.vulkan.VkDeviceCreateInfo;
import org.lwjgl.vulkan.VkDeviceQueueCreateInfo;
import org.lwjgl.vulkan.VkFenceCreateInfo;
import org.lwjgl.vulkan.VkImageMemoryBarrier;
import org.lwjgl.vulkan.VkInstance;
import org.lwjgl.vulkan.VkInstanceCreateInfo;
import org.lwjgl.vulkan.VkMemoryAllocateInfo;
import org.lwjgl.vulkan.VkMemoryRequirements;
import org.lwjgl.vulkan.VkPhysicalDevice;
import org.lwjgl.vulkan.VkPhysicalDeviceMemoryProperties;
import org.lwjgl.vulkan.VkQueue;
import org.lwjgl.vulkan.VkQueueFamilyProperties;
import org.lwjgl.vulkan.VkSubmitInfo;
import org.belteren.client_vr.settings.VRSettings;

final class VulkanXrBackend implements AutoCloseable {
    /**
     * Per-eye size in pixels; FORMAT is a 4-byte RGBA format, which is why every byte size below
     * multiplies pixels by 4.
     */
    static final int EYE_WIDTH = 1832;
    static final int EYE_HEIGHT = 1920;
    static final int FORMAT = VK10.VK_FORMAT_R8G8B8A8_SRGB;

    // 1832 * 1920 * 4 bytes per eye, two layers per frame
    private static final int EYE_PIXEL_BYTES = EYE_WIDTH * EYE_HEIGHT * 4;
    /**
     * 1832 * 1920 = 3,517,440 pixels, times 4 gives 14,069,760 bytes per eye and 28,139,520 per
     * frame, well inside int range.
     */
    private static final int FRAME_PIXEL_BYTES = EYE_PIXEL_BYTES * 2;

    private final VkInstance instance;
    private final VkPhysicalDevice physicalDevice;
    private final VkDevice device;
    private final VkQueue queue;
    private final int queueFamily;
    private final long commandPool;
    private final VkCommandBuffer commandBuffer;
    private final long uploadFence;
    private final long stagingBuffer;
    private final long stagingMemory;
    /**
     * Host view of the staging memory, mapped once in create and unmapped only in close.
     */
    private final ByteBuffer mappedStaging;
    /**
     * Native memory from memAlloc, outside the JVM heap, so close must free it explicitly.
     */
    private final ByteBuffer readback;
    /**
     * Index 0 covers bytes 0 to 14,069,760 of readback and index 1 covers 14,069,760 to
     * 28,139,520, matching the layer offsets used in uploadStereo.
     */
    private final ByteBuffer[] readbackViews;
    /**
     * Set by the first close so a second call does not destroy handles twice.
     */
    private boolean closed;

    private VulkanXrBackend(VkInstance instance, VkPhysicalDevice physicalDevice, VkDevice device,
                            VkQueue queue, int queueFamily, long commandPool, VkCommandBuffer commandBuffer,
                            long uploadFence, long stagingBuffer, long stagingMemory,
                            ByteBuffer mappedStaging, ByteBuffer readback) {
        this.instance = instance;
        this.physicalDevice = physicalDevice;
        this.device = device;
        this.queue = queue;
        this.queueFamily = queueFamily;
        this.commandPool = commandPool;
        this.commandBuffer = commandBuffer;
        this.uploadFence = uploadFence;
        this.stagingBuffer = stagingBuffer;
        this.stagingMemory = stagingMemory;
        this.mappedStaging = mappedStaging;
        this.readback = readback;
        this.readbackViews = new ByteBuffer[]{
                slice(readback, 0, EYE_PIXEL_BYTES),
                slice(readback, EYE_PIXEL_BYTES, FRAME_PIXEL_BYTES)
        };
    }

    static VulkanXrBackend create(XrInstance xrInstance, long systemId, MemoryStack stack) {
        if (VK.getFunctionProvider() == null) {
            VK.create();
        }
        // The loader's vkGetInstanceProcAddr is given to the runtime so the instance and device it
        // creates are resolved through the same loader LWJGL uses.
        long getInstanceProcAddress = VK.getFunctionProvider()
                .getFunctionAddress("vkGetInstanceProcAddr");
        if (getInstanceProcAddress == MemoryUtil.NULL) {
            throw new IllegalStateException("The Windows Vulkan loader is unavailable");
        }

        // Filled by the runtime with the lowest and highest Vulkan versions it accepts, encoded as
        // OpenXR versions.
        XrGraphicsRequirementsVulkan2KHR requirements = XrGraphicsRequirementsVulkan2KHR
                .calloc(stack)
                .type$Default();
        checkXr(KHRVulkanEnable2.xrGetVulkanGraphicsRequirements2KHR(xrInstance, systemId, requirements),
                "xrGetVulkanGraphicsRequirements2KHR");

        int apiVersion = VK10.VK_MAKE_API_VERSION(0, 1, 1, 0);
        long minApi = requirements.minApiVersionSupported();
        long maxApi = requirements.maxApiVersionSupported();
        // The bounds are in OpenXR version encoding, so Vulkan 1.1 is re-encoded with
        // XR_MAKE_VERSION before comparing; a runtime range of 1.0 to 1.3 accepts it, a minimum of
        // 1.2 rejects it.
        long negotiatedApi = XR10.XR_MAKE_VERSION(1, 1, 0);
        if (negotiatedApi < minApi || negotiatedApi > maxApi) {
            throw new IllegalStateException("VDXR does not accept the required Vulkan 1.1 graphics API");
        }

        VkApplicationInfo appInfo = VkApplicationInfo
                .calloc(stack)
                .sType$Default()
                .pApplicationName(stack.UTF8("DigammaXR"))
                .applicationVersion(VK10.VK_MAKE_VERSION(10, 0, 0))
                .pEngineName(stack.UTF8("Minecraft Belteren OpenXR"))
                .engineVersion(VK10.VK_MAKE_VERSION(1, 20, 4))
                .apiVersion(apiVersion);
        VkInstanceCreateInfo vulkanInstanceInfo = VkInstanceCreateInfo
                .calloc(stack)
                .sType$Default()
                .pApplicationInfo(appInfo);

        XrVulkanInstanceCreateInfoKHR xrInstanceInfo = XrVulkanInstanceCreateInfoKHR
                .calloc(stack)
                .type$Default()
                .systemId(systemId)
                .pfnGetInstanceProcAddr(getInstanceProcAddress)
                .vulkanCreateInfo(vulkanInstanceInfo);
        PointerBuffer rawInstance = stack.mallocPointer(1);
        // Receives the Vulkan result of the inner create call, which can fail even when the OpenXR
        // call reports success, so both are checked.
        IntBuffer vulkanResult = stack.mallocInt(1);
        checkXr(KHRVulkanEnable2.xrCreateVulkanInstanceKHR(xrInstance, xrInstanceInfo, rawInstance, vulkanResult),
                "xrCreateVulkanInstanceKHR");
        checkVk(vulkanResult.get(0), "vkCreateInstance through OpenXR");
        // LWJGL needs the create info here to load instance-level function pointers for the
        // requested API version.
        VkInstance instance = new VkInstance(rawInstance.get(0), vulkanInstanceInfo);

        XrVulkanGraphicsDeviceGetInfoKHR deviceInfo = XrVulkanGraphicsDeviceGetInfoKHR
                .calloc(stack)
                .type$Default()
                .systemId(systemId)
                .vulkanInstance(instance);
        PointerBuffer rawPhysicalDevice = stack.mallocPointer(1);
        // The runtime chooses the physical device; no enumeration happens here.
        checkXr(KHRVulkanEnable2.xrGetVulkanGraphicsDevice2KHR(xrInstance, deviceInfo, rawPhysicalDevice),
                "xrGetVulkanGraphicsDevice2KHR");
        VkPhysicalDevice physicalDevice = new VkPhysicalDevice(rawPhysicalDevice.get(0), instance);

        // One queue at priority 1.0 from the first graphics family; queue index 0 is what
        // vkGetDeviceQueue and graphicsBinding both assume.
        int queueFamily = findGraphicsQueue(physicalDevice, stack);
        VkDeviceQueueCreateInfo.Buffer queueInfos = VkDeviceQueueCreateInfo.calloc(1, stack);
        queueInfos.get(0).sType$Default()
                .queueFamilyIndex(queueFamily)
                .pQueuePriorities(stack.floats(1.0f));
        VkDeviceCreateInfo vulkanDeviceInfo = VkDeviceCreateInfo
                .calloc(stack)
                .sType$Default()
                .pQueueCreateInfos(queueInfos);
        XrVulkanDeviceCreateInfoKHR xrDeviceInfo = XrVulkanDeviceCreateInfoKHR
                .calloc(stack)
                .type$Default()
                .systemId(systemId)
                .pfnGetInstanceProcAddr(getInstanceProcAddress)
                .vulkanPhysicalDevice(physicalDevice)
                .vulkanCreateInfo(vulkanDeviceInfo);
        PointerBuffer rawDevice = stack.mallocPointer(1);
        // Cleared before reuse so the value checked afterwards reflects the device call rather
        // than the earlier instance call.
        vulkanResult.put(0, VK10.VK_SUCCESS);
        checkXr(KHRVulkanEnable2.xrCreateVulkanDeviceKHR(xrInstance, xrDeviceInfo, rawDevice, vulkanResult),
                "xrCreateVulkanDeviceKHR");
        checkVk(vulkanResult.get(0), "vkCreateDevice through OpenXR");
        VkDevice device = new VkDevice(rawDevice.get(0), physicalDevice, vulkanDeviceInfo);

        PointerBuffer rawQueue = stack.mallocPointer(1);
        VK10.vkGetDeviceQueue(device, queueFamily, 0, rawQueue);
        VkQueue queue = new VkQueue(rawQueue.get(0), device);

        // Shared output slot for every handle below; each handle is read out right after its call,
        // before the next call overwrites it.
        LongBuffer longHandle = stack.mallocLong(1);
        // The reset flag lets uploadStereo reset and re-record the same command buffer on each
        // frame.
        checkVk(VK10.vkCreateCommandPool(
                        device,
                        VkCommandPoolCreateInfo
                                .calloc(stack)
                                .sType$Default()
                                .queueFamilyIndex(queueFamily)
                                .flags(VK10.VK_COMMAND_POOL_CREATE_RESET_COMMAND_BUFFER_BIT),
                        null, longHandle),
                "vkCreateCommandPool");
        long commandPool = longHandle.get(0);

        PointerBuffer rawCommandBuffer = stack.mallocPointer(1);
        checkVk(VK10.vkAllocateCommandBuffers(
                        device,
                        VkCommandBufferAllocateInfo
                                .calloc(stack)
                                .sType$Default()
                                .commandPool(commandPool)
                                .level(VK10.VK_COMMAND_BUFFER_LEVEL_PRIMARY)
                                .commandBufferCount(1),
                        rawCommandBuffer),
                "vkAllocateCommandBuffers");
        VkCommandBuffer commandBuffer = new VkCommandBuffer(rawCommandBuffer.get(0), device);

        // Created unsignaled; uploadStereo resets it before each submit and waits on it
        // afterwards.
        checkVk(VK10.vkCreateFence(device, VkFenceCreateInfo.calloc(stack).sType$Default(), null, longHandle),
                "vkCreateFence(upload)");
        long uploadFence = longHandle.get(0);

        // Holds both eyes back to back and only serves as the copy source.
        checkVk(VK10.vkCreateBuffer(
                        device,
                        VkBufferCreateInfo
                                .calloc(stack)
                                .sType$Default()
                                .size(FRAME_PIXEL_BYTES)
                                .usage(VK10.VK_BUFFER_USAGE_TRANSFER_SRC_BIT)
                                .sharingMode(VK10.VK_SHARING_MODE_EXCLUSIVE),
                        null, longHandle),
                "vkCreateBuffer(staging)");
        long stagingBuffer = longHandle.get(0);

        VkMemoryRequirements memoryRequirements = VkMemoryRequirements.malloc(stack);
        VK10.vkGetBufferMemoryRequirements(device, stagingBuffer, memoryRequirements);
        // Host-visible plus coherent memory lets CPU writes through the mapping reach the GPU
        // without explicit flushes.
        int memoryType = findMemoryType(
                physicalDevice,
                memoryRequirements.memoryTypeBits(),
                VK10.VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT
                        | VK10.VK_MEMORY_PROPERTY_HOST_COHERENT_BIT,
                stack);
        checkVk(VK10.vkAllocateMemory(
                        device,
                        VkMemoryAllocateInfo
                                .calloc(stack)
                                .sType$Default()
                                .allocationSize(memoryRequirements.size())
                                .memoryTypeIndex(memoryType),
                        null, longHandle),
                "vkAllocateMemory(staging)");
        long stagingMemory = longHandle.get(0);
        checkVk(VK10.vkBindBufferMemory(device, stagingBuffer, stagingMemory, 0),
                "vkBindBufferMemory(staging)");

        PointerBuffer mapped = stack.mallocPointer(1);
        // Only the frame's byte range is mapped and wrapped, so writes through mappedStaging stay
        // inside the buffer.
        checkVk(VK10.vkMapMemory(device, stagingMemory, 0, FRAME_PIXEL_BYTES, 0, mapped),
                "vkMapMemory(staging)");
        ByteBuffer mappedStaging = MemoryUtil.memByteBuffer(mapped.get(0), FRAME_PIXEL_BYTES);
        ByteBuffer readback = MemoryUtil.memAlloc(FRAME_PIXEL_BYTES);

        VRSettings.LOGGER.info("DigammaXR: initialized the Intel Arc-safe Vulkan OpenXR bridge");
        return new VulkanXrBackend(instance, physicalDevice, device, queue, queueFamily, commandPool,
                commandBuffer, uploadFence, stagingBuffer, stagingMemory, mappedStaging, readback);
    }

    /**
     * Allocated on the caller's stack, so the struct is valid only until that stack frame is
     * popped; it points at the queue family from create and queue index 0.
     */
    XrGraphicsBindingVulkan2KHR graphicsBinding(MemoryStack stack) {
        return XrGraphicsBindingVulkan2KHR
                .calloc(stack)
                .type$Default()
                .instance(instance)
                .physicalDevice(physicalDevice)
                .device(device)
                .queueFamilyIndex(queueFamily)
                .queueIndex(0);
    }

    /**
     * Only layers 0 and 1 exist; the same view object comes back on every call, so a position or
     * limit the caller leaves on it persists to the next call.
     */
    ByteBuffer readbackBuffer(int arrayLayer) {
        if (arrayLayer < 0 || arrayLayer > 1) {
            throw new IllegalArgumentException("Invalid stereo array layer " + arrayLayer);
        }
        return readbackViews[arrayLayer];
    }

    /**
     * Duplicating first leaves the source buffer's position and limit untouched; the slice then
     * starts at index 0 with capacity limit minus position, 14,069,760 bytes for either eye here.
     */
    private static ByteBuffer slice(ByteBuffer buffer, int position, int limit) {
        ByteBuffer view = buffer.duplicate();
        view.position(position);
        view.limit(limit);
        return view.slice();
    }

    /**
     * image is a swapchain image handle with at least two array layers of EYE_WIDTH by EYE_HEIGHT;
     * initializedLayers says per layer whether it was left in color-attachment layout by an
     * earlier upload, and this method never updates that array itself.
     */
    void uploadStereo(long image, boolean[] initializedLayers) {
        if (initializedLayers == null || initializedLayers.length != 2) {
            throw new IllegalArgumentException("Stereo initialization state must contain two layers");
        }
        mappedStaging.clear();
        // Flip rows while staging: the read-back holds the bottom row first, the image expects the top row first.
        int rowBytes = EYE_WIDTH * 4;
        long source = MemoryUtil.memAddress(readback);
        long dest = MemoryUtil.memAddress(mappedStaging);
        for (int layer = 0; layer < 2; layer++) {
            // Layer 1 starts 14,069,760 bytes in, in both source and destination, so each eye
            // keeps its own half.
            long layerOffset = layer * (long) EYE_PIXEL_BYTES;
            for (int y = 0; y < EYE_HEIGHT; y++) {
                // y = 0 reads source row 1919 and writes destination row 0; y = 1919 reads row 0
                // and writes row 1919.
                long src = source + layerOffset + (long) (EYE_HEIGHT - 1 - y) * rowBytes;
                long dst = dest + layerOffset + (long) y * rowBytes;
                MemoryUtil.memCopy(src, dst, rowBytes);
            }
        }
        try (MemoryStack stack = MemoryStack.stackPush()) {
            // Safe to reset because the previous call waited on the fence, so no earlier
            // submission still uses this buffer.
            checkVk(VK10.vkResetCommandBuffer(commandBuffer, 0), "vkResetCommandBuffer");
            checkVk(VK10.vkBeginCommandBuffer(
                            commandBuffer,
                            VkCommandBufferBeginInfo
                                    .calloc(stack)
                                    .sType$Default()
                                    .flags(VK10.VK_COMMAND_BUFFER_USAGE_ONE_TIME_SUBMIT_BIT)),
                    "vkBeginCommandBuffer");

            // One barrier per layer; a never-initialized layer starts from UNDEFINED with no
            // source access, which discards old contents, and that is acceptable because the copy
            // overwrites the whole layer.
            VkImageMemoryBarrier.Buffer beforeCopy = VkImageMemoryBarrier.calloc(2, stack);
            for (int layer = 0; layer < 2; layer++) {
                final int arrayLayer = layer;
                boolean initialized = initializedLayers[layer];
                beforeCopy.get(layer).sType$Default()
                        .oldLayout(initialized ? VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL
                                : VK10.VK_IMAGE_LAYOUT_UNDEFINED)
                        .newLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                        .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .image(image)
                        .srcAccessMask(initialized ? VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT : 0)
                        .dstAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                        .subresourceRange(range -> range
                                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                                .baseMipLevel(0)
                                .levelCount(1)
                                .baseArrayLayer(arrayLayer)
                                .layerCount(1));
            }
            // Source stage must wait on color output only if some layer was written as an
            // attachment; otherwise nothing earlier needs to finish and top-of-pipe suffices.
            VK10.vkCmdPipelineBarrier(
                    commandBuffer,
                    initializedLayers[0] || initializedLayers[1]
                            ? VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT
                            : VK10.VK_PIPELINE_STAGE_TOP_OF_PIPE_BIT,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                    0, null, null, beforeCopy);

            // Row length and image height of 0 mean tightly packed rows matching imageExtent,
            // which is exactly the layout built in staging; offsets 0 and EYE_PIXEL_BYTES select
            // each eye.
            VkBufferImageCopy.Buffer copies = VkBufferImageCopy.calloc(2, stack);
            for (int layer = 0; layer < 2; layer++) {
                final int arrayLayer = layer;
                copies.get(layer)
                        .bufferOffset((long) layer * EYE_PIXEL_BYTES)
                        .bufferRowLength(0)
                        .bufferImageHeight(0)
                        .imageSubresource(subresource -> subresource
                                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                                .mipLevel(0)
                                .baseArrayLayer(arrayLayer)
                                .layerCount(1))
                        .imageOffset(offset -> offset.set(0, 0, 0))
                        .imageExtent(extent -> extent.set(EYE_WIDTH, EYE_HEIGHT, 1));
            }
            VK10.vkCmdCopyBufferToImage(
                    commandBuffer,
                    stagingBuffer,
                    image,
                    VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL,
                    copies);

            // Returning both layers to color-attachment layout is what makes oldLayout
            // COLOR_ATTACHMENT_OPTIMAL correct on the next call when initializedLayers is true.
            VkImageMemoryBarrier.Buffer afterCopy = VkImageMemoryBarrier.calloc(2, stack);
            for (int layer = 0; layer < 2; layer++) {
                final int arrayLayer = layer;
                afterCopy.get(layer).sType$Default()
                        .oldLayout(VK10.VK_IMAGE_LAYOUT_TRANSFER_DST_OPTIMAL)
                        .newLayout(VK10.VK_IMAGE_LAYOUT_COLOR_ATTACHMENT_OPTIMAL)
                        .srcQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .dstQueueFamilyIndex(VK10.VK_QUEUE_FAMILY_IGNORED)
                        .image(image)
                        .srcAccessMask(VK10.VK_ACCESS_TRANSFER_WRITE_BIT)
                        .dstAccessMask(VK10.VK_ACCESS_COLOR_ATTACHMENT_READ_BIT
                                | VK10.VK_ACCESS_COLOR_ATTACHMENT_WRITE_BIT)
                        .subresourceRange(range -> range
                                .aspectMask(VK10.VK_IMAGE_ASPECT_COLOR_BIT)
                                .baseMipLevel(0)
                                .levelCount(1)
                                .baseArrayLayer(arrayLayer)
                                .layerCount(1));
            }
            VK10.vkCmdPipelineBarrier(
                    commandBuffer,
                    VK10.VK_PIPELINE_STAGE_TRANSFER_BIT,
                    VK10.VK_PIPELINE_STAGE_COLOR_ATTACHMENT_OUTPUT_BIT,
                    0, null, null, afterCopy);

            checkVk(VK10.vkEndCommandBuffer(commandBuffer), "vkEndCommandBuffer");
            VkSubmitInfo.Buffer submit = VkSubmitInfo.calloc(1, stack);
            submit.get(0).sType$Default().pCommandBuffers(stack.pointers(commandBuffer.address()));
            // The fence is signaled from the previous upload, so it is reset before this submit
            // can signal it again.
            LongBuffer fence = stack.longs(uploadFence);
            checkVk(VK10.vkResetFences(device, fence), "vkResetFences(upload)");
            checkVk(VK10.vkQueueSubmit(queue, submit, uploadFence), "vkQueueSubmit");
            // Blocking here, effectively without timeout, guarantees the copy has consumed staging
            // before the next call overwrites it and resets the command buffer.
            checkVk(VK10.vkWaitForFences(device, fence, true, Long.MAX_VALUE), "vkWaitForFences(upload)");
        }
    }

    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        VK10.vkDeviceWaitIdle(device);
        VK10.vkUnmapMemory(device, stagingMemory);
        VK10.vkDestroyBuffer(device, stagingBuffer, null);
        VK10.vkFreeMemory(device, stagingMemory, null);
        VK10.vkDestroyFence(device, uploadFence, null);
        VK10.vkDestroyCommandPool(device, commandPool, null);
        VK10.vkDestroyDevice(device, null);
        VK10.vkDestroyInstance(instance, null);
        MemoryUtil.memFree(readback);
    }

    /**
     * Uses the two-call pattern, first for the count and then to fill the array, and returns the
     * lowest family index that has the graphics bit.
     */
    private static int findGraphicsQueue(VkPhysicalDevice physicalDevice, MemoryStack stack) {
        IntBuffer count = stack.mallocInt(1);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, null);
        VkQueueFamilyProperties.Buffer families = VkQueueFamilyProperties.calloc(count.get(0), stack);
        VK10.vkGetPhysicalDeviceQueueFamilyProperties(physicalDevice, count, families);
        for (int i = 0; i < families.capacity(); i++) {
            if ((families.get(i).queueFlags() & VK10.VK_QUEUE_GRAPHICS_BIT) != 0) {
                return i;
            }
        }
        throw new IllegalStateException("The VDXR-selected Vulkan device has no graphics queue");
    }

    /**
     * Bit i of allowedTypes permits memory type i, and every required flag must be present; with
     * allowedTypes 0b0110, type 0 is skipped and type 1 is returned if it has both flags.
     */
    private static int findMemoryType(VkPhysicalDevice physicalDevice, int allowedTypes,
                                      int requiredFlags, MemoryStack stack) {
        VkPhysicalDeviceMemoryProperties properties = VkPhysicalDeviceMemoryProperties.malloc(stack);
        VK10.vkGetPhysicalDeviceMemoryProperties(physicalDevice, properties);
        for (int i = 0; i < properties.memoryTypeCount(); i++) {
            int flags = properties.memoryTypes(i).propertyFlags();
            if ((allowedTypes & (1 << i)) != 0 && (flags & requiredFlags) == requiredFlags) {
                return i;
            }
        }
        throw new IllegalStateException("No coherent host-visible Vulkan staging memory is available");
    }

    /**
     * XR_FAILED only treats negative codes as failures, so positive qualified-success results pass
     * through.
     */
    static void checkXr(int result, String operation) {
        if (XR10.XR_FAILED(result)) {
            throw new IllegalStateException(operation + " failed with OpenXR result " + result);
        }
    }

    /**
     * Any value other than VK_SUCCESS throws, including positive status codes.
     */
    private static void checkVk(int result, String operation) {
        if (result != VK10.VK_SUCCESS) {
            throw new IllegalStateException(operation + " failed with Vulkan result " + result);
        }
    }
}
