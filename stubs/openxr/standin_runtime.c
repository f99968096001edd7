/*
 * Stand-in for an OpenXR runtime and its headset (on users' machines: VDXR). It is not a real
 * runtime: the Khronos loader loads it through standin_runtime.json when XR_RUNTIME_JSON names that
 * manifest. It offers XR_KHR_vulkan_enable2, creates the Vulkan instance and device it is asked for,
 * backs swapchains with real host-visible VkImages, and shows each submitted projection layer by
 * writing view N's array layer to $XR_STANDIN_OUT/eyeN.ppm (P6, top row first).
 */
#define XR_USE_GRAPHICS_API_VULKAN
#define XR_NO_PROTOTYPES
#include <vulkan/vulkan.h>
#include <openxr/openxr.h>
#include <openxr/openxr_platform.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>

/* The loader-negotiation header is not in Debian's package: its two structs. */
typedef struct {
    int structType;
    uint32_t structVersion;
    size_t structSize;
    uint32_t minInterfaceVersion;
    uint32_t maxInterfaceVersion;
    XrVersion minApiVersion;
    XrVersion maxApiVersion;
} XrNegotiateLoaderInfo;

typedef struct {
    int structType;
    uint32_t structVersion;
    size_t structSize;
    uint32_t runtimeInterfaceVersion;
    XrVersion runtimeApiVersion;
    PFN_xrGetInstanceProcAddr getInstanceProcAddr;
} XrNegotiateRuntimeRequest;

#define IMAGE_COUNT 3

typedef struct {
    VkImage images[IMAGE_COUNT];
    VkDeviceMemory memory[IMAGE_COUNT];
    uint32_t next, acquired, released;
} Swapchain;

static VkInstance vulkanInstance;
static VkPhysicalDevice physicalDevice;
static VkDevice device;
static VkQueue queue;
static XrSession session;
static int readyPending;
static XrTime now;

static XrResult XRAPI_CALL xrEnumerateInstanceExtensionProperties(const char *layer, uint32_t capacity,
                                                                   uint32_t *count, XrExtensionProperties *properties) {
    *count = 1;
    if (capacity > 0) {
        strcpy(properties[0].extensionName, XR_KHR_VULKAN_ENABLE2_EXTENSION_NAME);
        properties[0].extensionVersion = XR_KHR_vulkan_enable2_SPEC_VERSION;
    }
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrCreateInstance(const XrInstanceCreateInfo *info, XrInstance *instance) {
    *instance = (XrInstance) malloc(1);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrDestroyInstance(XrInstance instance) {
    free(instance);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrGetSystem(XrInstance instance, const XrSystemGetInfo *info, XrSystemId *system) {
    if (info->formFactor != XR_FORM_FACTOR_HEAD_MOUNTED_DISPLAY) {
        return XR_ERROR_FORM_FACTOR_UNSUPPORTED;
    }
    *system = 1;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrGetVulkanGraphicsRequirements2KHR(XrInstance instance, XrSystemId system,
                                                               XrGraphicsRequirementsVulkanKHR *requirements) {
    requirements->minApiVersionSupported = XR_MAKE_VERSION(1, 0, 0);
    requirements->maxApiVersionSupported = XR_MAKE_VERSION(1, 3, 0);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrCreateVulkanInstanceKHR(XrInstance instance, const XrVulkanInstanceCreateInfoKHR *info,
                                                     VkInstance *vulkan, VkResult *result) {
    PFN_vkCreateInstance create = (PFN_vkCreateInstance) info->pfnGetInstanceProcAddr(NULL, "vkCreateInstance");
    *result = create(info->vulkanCreateInfo, info->vulkanAllocator, vulkan);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrGetVulkanGraphicsDevice2KHR(XrInstance instance, const XrVulkanGraphicsDeviceGetInfoKHR *info,
                                                         VkPhysicalDevice *physical) {
    uint32_t count = 1;
    vulkanInstance = info->vulkanInstance;
    VkResult result = vkEnumeratePhysicalDevices(vulkanInstance, &count, physical);
    return (result == VK_SUCCESS || result == VK_INCOMPLETE) && count == 1 ? XR_SUCCESS : XR_ERROR_RUNTIME_FAILURE;
}

static XrResult XRAPI_CALL xrCreateVulkanDeviceKHR(XrInstance instance, const XrVulkanDeviceCreateInfoKHR *info,
                                                   VkDevice *vulkan, VkResult *result) {
    PFN_vkCreateDevice create = (PFN_vkCreateDevice) info->pfnGetInstanceProcAddr(vulkanInstance, "vkCreateDevice");
    *result = create(info->vulkanPhysicalDevice, info->vulkanCreateInfo, info->vulkanAllocator, vulkan);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrCreateSession(XrInstance instance, const XrSessionCreateInfo *info, XrSession *out) {
    const XrBaseInStructure *next = info->next;
    while (next != NULL && next->type != XR_TYPE_GRAPHICS_BINDING_VULKAN2_KHR) {
        next = next->next;
    }
    if (next == NULL) {
        return XR_ERROR_GRAPHICS_DEVICE_INVALID;
    }
    const XrGraphicsBindingVulkan2KHR *binding = (const void *) next;
    physicalDevice = binding->physicalDevice;
    device = binding->device;
    vkGetDeviceQueue(device, binding->queueFamilyIndex, binding->queueIndex, &queue);
    session = *out = (XrSession) malloc(1);
    readyPending = 1;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrDestroySession(XrSession destroyed) {
    free(destroyed);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrPollEvent(XrInstance instance, XrEventDataBuffer *event) {
    if (!readyPending) {
        return XR_EVENT_UNAVAILABLE;
    }
    readyPending = 0;
    XrEventDataSessionStateChanged *changed = (void *) event;
    changed->type = XR_TYPE_EVENT_DATA_SESSION_STATE_CHANGED;
    changed->next = NULL;
    changed->session = session;
    changed->state = XR_SESSION_STATE_READY;
    changed->time = now;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrBeginSession(XrSession begun, const XrSessionBeginInfo *info) {
    return info->primaryViewConfigurationType == XR_VIEW_CONFIGURATION_TYPE_PRIMARY_STEREO
            ? XR_SUCCESS : XR_ERROR_VIEW_CONFIGURATION_TYPE_UNSUPPORTED;
}

static XrResult XRAPI_CALL xrCreateReferenceSpace(XrSession owner, const XrReferenceSpaceCreateInfo *info, XrSpace *space) {
    *space = (XrSpace) malloc(1);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrDestroySpace(XrSpace space) {
    free(space);
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrLocateViews(XrSession located, const XrViewLocateInfo *info, XrViewState *state,
                                         uint32_t capacity, uint32_t *count, XrView *views) {
    *count = 2;
    if (capacity == 0) {
        return XR_SUCCESS;
    }
    if (capacity < 2) {
        return XR_ERROR_SIZE_INSUFFICIENT;
    }
    state->viewStateFlags = XR_VIEW_STATE_ORIENTATION_VALID_BIT | XR_VIEW_STATE_POSITION_VALID_BIT
            | XR_VIEW_STATE_ORIENTATION_TRACKED_BIT | XR_VIEW_STATE_POSITION_TRACKED_BIT;
    for (int eye = 0; eye < 2; eye++) {
        views[eye].pose = (XrPosef) {{0, 0, 0, 1}, {eye == 0 ? -0.032f : 0.032f, 0, 0}};
        views[eye].fov = (XrFovf) {-0.8f, 0.8f, 0.8f, -0.8f};
    }
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrDestroySwapchain(XrSwapchain handle) {
    Swapchain *swapchain = (Swapchain *) handle;
    for (int i = 0; i < IMAGE_COUNT; i++) {
        vkDestroyImage(device, swapchain->images[i], NULL);
        vkFreeMemory(device, swapchain->memory[i], NULL);
    }
    free(swapchain);
    return XR_SUCCESS;
}

static uint32_t hostVisibleMemoryType(uint32_t allowed) {
    VkPhysicalDeviceMemoryProperties properties;
    VkMemoryPropertyFlags wanted = VK_MEMORY_PROPERTY_HOST_VISIBLE_BIT | VK_MEMORY_PROPERTY_HOST_COHERENT_BIT;
    vkGetPhysicalDeviceMemoryProperties(physicalDevice, &properties);
    for (uint32_t i = 0; i < properties.memoryTypeCount; i++) {
        if ((allowed & (1u << i)) && (properties.memoryTypes[i].propertyFlags & wanted) == wanted) {
            return i;
        }
    }
    return UINT32_MAX;
}

static XrResult XRAPI_CALL xrCreateSwapchain(XrSession owner, const XrSwapchainCreateInfo *info, XrSwapchain *out) {
    Swapchain *swapchain = calloc(1, sizeof *swapchain);
    VkImageCreateInfo image = {
        .sType = VK_STRUCTURE_TYPE_IMAGE_CREATE_INFO,
        .imageType = VK_IMAGE_TYPE_2D,
        .format = (VkFormat) info->format,
        .extent = {info->width, info->height, 1},
        .mipLevels = 1,
        .arrayLayers = info->arraySize,
        .samples = VK_SAMPLE_COUNT_1_BIT,
        .tiling = VK_IMAGE_TILING_LINEAR,
        .usage = (info->usageFlags & XR_SWAPCHAIN_USAGE_COLOR_ATTACHMENT_BIT ? VK_IMAGE_USAGE_COLOR_ATTACHMENT_BIT : 0)
                | (info->usageFlags & XR_SWAPCHAIN_USAGE_TRANSFER_DST_BIT ? VK_IMAGE_USAGE_TRANSFER_DST_BIT : 0),
    };
    for (int i = 0; i < IMAGE_COUNT; i++) {
        VkMemoryRequirements requirements;
        if (vkCreateImage(device, &image, NULL, &swapchain->images[i]) != VK_SUCCESS) {
            xrDestroySwapchain((XrSwapchain) swapchain);
            return XR_ERROR_SWAPCHAIN_FORMAT_UNSUPPORTED;
        }
        vkGetImageMemoryRequirements(device, swapchain->images[i], &requirements);
        VkMemoryAllocateInfo allocation = {VK_STRUCTURE_TYPE_MEMORY_ALLOCATE_INFO, NULL, requirements.size,
                                           hostVisibleMemoryType(requirements.memoryTypeBits)};
        if (vkAllocateMemory(device, &allocation, NULL, &swapchain->memory[i]) != VK_SUCCESS
                || vkBindImageMemory(device, swapchain->images[i], swapchain->memory[i], 0) != VK_SUCCESS) {
            xrDestroySwapchain((XrSwapchain) swapchain);
            return XR_ERROR_RUNTIME_FAILURE;
        }
    }
    *out = (XrSwapchain) swapchain;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrEnumerateSwapchainImages(XrSwapchain handle, uint32_t capacity, uint32_t *count,
                                                      XrSwapchainImageBaseHeader *images) {
    Swapchain *swapchain = (Swapchain *) handle;
    *count = IMAGE_COUNT;
    if (capacity == 0) {
        return XR_SUCCESS;
    }
    if (capacity < IMAGE_COUNT) {
        return XR_ERROR_SIZE_INSUFFICIENT;
    }
    for (int i = 0; i < IMAGE_COUNT; i++) {
        ((XrSwapchainImageVulkan2KHR *) images)[i].image = swapchain->images[i];
    }
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrAcquireSwapchainImage(XrSwapchain handle, const XrSwapchainImageAcquireInfo *info,
                                                   uint32_t *index) {
    Swapchain *swapchain = (Swapchain *) handle;
    *index = swapchain->acquired = swapchain->next++ % IMAGE_COUNT;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrWaitSwapchainImage(XrSwapchain handle, const XrSwapchainImageWaitInfo *info) {
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrReleaseSwapchainImage(XrSwapchain handle, const XrSwapchainImageReleaseInfo *info) {
    Swapchain *swapchain = (Swapchain *) handle;
    swapchain->released = swapchain->acquired;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrWaitFrame(XrSession waited, const XrFrameWaitInfo *info, XrFrameState *state) {
    state->predictedDisplayPeriod = 11111111;
    state->predictedDisplayTime = now += state->predictedDisplayPeriod;
    state->shouldRender = XR_TRUE;
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrBeginFrame(XrSession begun, const XrFrameBeginInfo *info) {
    return XR_SUCCESS;
}

/* The headset's display: the released image's array layer, cut to the view's rectangle, as RGB. */
static int showView(const char *folder, uint32_t view, const XrSwapchainSubImage *sub) {
    Swapchain *swapchain = (Swapchain *) sub->swapchain;
    VkDeviceMemory memory = swapchain->memory[swapchain->released];
    VkImageSubresource layer = {VK_IMAGE_ASPECT_COLOR_BIT, 0, sub->imageArrayIndex};
    VkSubresourceLayout layout;
    vkGetImageSubresourceLayout(device, swapchain->images[swapchain->released], &layer, &layout);
    char path[4096];
    snprintf(path, sizeof path, "%s/eye%u.ppm", folder, view);
    unsigned char *pixels;
    if (vkMapMemory(device, memory, 0, VK_WHOLE_SIZE, 0, (void **) &pixels) != VK_SUCCESS) {
        return 0;
    }
    FILE *file = fopen(path, "wb");
    if (file == NULL) {
        vkUnmapMemory(device, memory);
        return 0;
    }
    XrRect2Di rect = sub->imageRect;
    fprintf(file, "P6\n%d %d\n255\n", rect.extent.width, rect.extent.height);
    for (int y = rect.offset.y; y < rect.offset.y + rect.extent.height; y++) {
        for (int x = rect.offset.x; x < rect.offset.x + rect.extent.width; x++) {
            fwrite(pixels + layout.offset + y * layout.rowPitch + x * 4, 1, 3, file);
        }
    }
    vkUnmapMemory(device, memory);
    return fclose(file) == 0;
}

static XrResult XRAPI_CALL xrEndFrame(XrSession ended, const XrFrameEndInfo *info) {
    const char *folder = getenv("XR_STANDIN_OUT");
    vkQueueWaitIdle(queue);
    if (folder != NULL) {
        mkdir(folder, 0755);
    }
    for (uint32_t i = 0; folder != NULL && i < info->layerCount; i++) {
        const XrCompositionLayerProjection *layer = (const void *) info->layers[i];
        for (uint32_t view = 0; layer->type == XR_TYPE_COMPOSITION_LAYER_PROJECTION && view < layer->viewCount; view++) {
            if (!showView(folder, view, &layer->views[view].subImage)) {
                return XR_ERROR_RUNTIME_FAILURE;
            }
        }
    }
    return XR_SUCCESS;
}

static XrResult XRAPI_CALL xrGetInstanceProcAddr(XrInstance instance, const char *name, PFN_xrVoidFunction *function);

#define FUNCTION(name) {#name, (PFN_xrVoidFunction) name}
static const struct {
    const char *name;
    PFN_xrVoidFunction function;
} FUNCTIONS[] = {
    FUNCTION(xrGetInstanceProcAddr), FUNCTION(xrEnumerateInstanceExtensionProperties), FUNCTION(xrCreateInstance),
    FUNCTION(xrDestroyInstance), FUNCTION(xrGetSystem), FUNCTION(xrGetVulkanGraphicsRequirements2KHR),
    FUNCTION(xrCreateVulkanInstanceKHR), FUNCTION(xrGetVulkanGraphicsDevice2KHR), FUNCTION(xrCreateVulkanDeviceKHR),
    FUNCTION(xrCreateSession), FUNCTION(xrDestroySession), FUNCTION(xrPollEvent), FUNCTION(xrBeginSession),
    FUNCTION(xrCreateReferenceSpace), FUNCTION(xrDestroySpace), FUNCTION(xrLocateViews), FUNCTION(xrCreateSwapchain),
    FUNCTION(xrEnumerateSwapchainImages), FUNCTION(xrAcquireSwapchainImage), FUNCTION(xrWaitSwapchainImage),
    FUNCTION(xrReleaseSwapchainImage), FUNCTION(xrDestroySwapchain), FUNCTION(xrWaitFrame), FUNCTION(xrBeginFrame),
    FUNCTION(xrEndFrame),
};

static XrResult XRAPI_CALL xrGetInstanceProcAddr(XrInstance instance, const char *name, PFN_xrVoidFunction *function) {
    for (size_t i = 0; i < sizeof FUNCTIONS / sizeof FUNCTIONS[0]; i++) {
        if (strcmp(name, FUNCTIONS[i].name) == 0) {
            *function = FUNCTIONS[i].function;
            return XR_SUCCESS;
        }
    }
    *function = NULL;
    return XR_ERROR_FUNCTION_UNSUPPORTED;
}

XrResult XRAPI_CALL xrNegotiateLoaderRuntimeInterface(const XrNegotiateLoaderInfo *loader,
                                                      XrNegotiateRuntimeRequest *runtime) {
    if (loader->minInterfaceVersion > 1 || loader->maxInterfaceVersion < 1) {
        return XR_ERROR_INITIALIZATION_FAILED;
    }
    runtime->runtimeInterfaceVersion = 1;
    runtime->runtimeApiVersion = XR_CURRENT_API_VERSION;
    runtime->getInstanceProcAddr = xrGetInstanceProcAddr;
    return XR_SUCCESS;
}
