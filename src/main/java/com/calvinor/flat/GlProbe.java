/*
 * Builds a plain-text report of the GPU's EGL and OpenGL ES capabilities. report runs probe on a
 * one-thread daemon executor and waits up to the given timeout. It keeps the text only when probe
 * returns. probe initializes the default EGL display and picks a pbuffer config through choose,
 * trying ES 3 and then ES 2. It makes a 1x1 pbuffer context current, then appends GL strings,
 * limits read by limit, compressed formats named by formatName, and sorted extensions. When probe
 * returns early it sends back a short message, and report turns a timeout or a thrown exception
 * into text that is not cached.
 */
package com.calvinor.flat;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;

import java.util.Arrays;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/** Reads the device's GPU capabilities through an offscreen pbuffer context. */
final class GlProbe {

    /**
     * Renderable-type bit that choose tries first for an ES 3 config. Comparing client with it
     * later picks the context version, the header line and whether the ES 3 limits are read.
     */
    private static final int EGL_OPENGL_ES3_BIT_KHR = 0x40;
    /**
     * Block sizes for the ASTC codes, looked up by offset from the start of each range in
     * formatName. The 14 entries match the 14 codes in each range, so offset 0 gives 4x4 and
     * offset 13 gives 12x12.
     */
    private static final String[] ASTC = {
            "4x4", "5x4", "5x5", "6x5", "6x6", "8x5", "8x6", "8x8", "10x5",
            "10x6", "10x8", "10x10", "12x10", "12x12"
    };

    /**
     * Text from the first probe that finished in time. It stays null after a timeout or a failure,
     * so the next call probes again. It is only touched under report's class lock.
     */
    private static String cached;

    private GlProbe() {}

    /** Probes on a daemon worker thread with a timeout; only a successful report is cached. */
    public static synchronized String report(long timeoutMs) {
        // Callers are serialized by the class lock, so a caller that waited while another probed
        // gets that text here if the probe succeeded.
        if (cached != null) return cached;

        // Each call builds a fresh single-thread executor. The daemon flag means its worker does
        // not hold the VM open.
        final ExecutorService executor = Executors.newSingleThreadExecutor(task -> {
            final Thread thread = new Thread(task, "GDroid-glprobe");
            thread.setDaemon(true);
            return thread;
        });
        try {
            // Blocks this caller for at most timeoutMs. The early-return messages from probe, such
            // as the one for no display, count as success here and are cached as well.
            cached = executor.submit(GlProbe::probe).get(timeoutMs, TimeUnit.MILLISECONDS);
            return cached;
        } catch (TimeoutException exception) {
            return "GL probe: timed out after " + timeoutMs + " ms\n";
        } catch (Throwable throwable) {
            // ExecutionException wraps whatever probe threw, so its cause is reported instead.
            // When there is no cause, for example when this caller is interrupted, the exception
            // itself is reported.
            final Throwable cause = throwable instanceof ExecutionException && throwable.getCause() != null
                    ? throwable.getCause() : throwable;
            return "GL probe failed: " + cause + "\n";
        } finally {
            // Runs on every path. After a timeout, shutdownNow also interrupts a worker that is
            // still inside probe.
            executor.shutdownNow();
        }
    }

    private static String probe() {
        final StringBuilder out = new StringBuilder();
        final EGLDisplay display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        if (display == EGL14.EGL_NO_DISPLAY)
            return "GL probe: no EGL display\n";

        // Through offsets 0 and 1, eglInitialize writes the major version into egl[0] and the
        // minor version into egl[1].
        final int[] egl = new int[2];
        if (!EGL14.eglInitialize(display, egl, 0, egl, 1))
            return "GL probe: eglInitialize failed 0x" + Integer.toHexString(EGL14.eglGetError()) + "\n";
        out.append("EGL ").append(egl[0]).append('.').append(egl[1])
           .append(" vendor: ").append(EGL14.eglQueryString(display, EGL14.EGL_VENDOR))
           .append(", version: ").append(EGL14.eglQueryString(display, EGL14.EGL_VERSION))
           .append('\n');

        // client keeps the renderable bit that produced a config. The context version, the header
        // and the ES 3 limits block all depend on it.
        int client = EGL_OPENGL_ES3_BIT_KHR;
        EGLConfig config = choose(display, client);
        if (config == null) {   // Fall back to an ES 2 config.
            client = EGL14.EGL_OPENGL_ES2_BIT;
            config = choose(display, client);
        }
        if (config == null)
            return out.append("GL probe: no pbuffer config\n").toString();

        // A 1x1 pbuffer is enough because nothing is drawn; it only gives the context a surface to
        // be made current on. Both creations are checked inside the try, so the finally block
        // releases whichever one was actually created.
        final EGLSurface surface = EGL14.eglCreatePbufferSurface(display, config,
                new int[]{EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE}, 0);
        final EGLContext context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, client == EGL_OPENGL_ES3_BIT_KHR ? 3 : 2,
                        EGL14.EGL_NONE}, 0);
        try {
            // eglGetError reports the latest EGL failure on this thread, which is the step that
            // failed here.
            if (surface == EGL14.EGL_NO_SURFACE || context == EGL14.EGL_NO_CONTEXT
                    || !EGL14.eglMakeCurrent(display, surface, surface, context))
                return out.append("GL probe: context creation failed 0x")
                        .append(Integer.toHexString(EGL14.eglGetError())).append('\n').toString();

            out.append("context: OpenGL ES ").append(client == EGL_OPENGL_ES3_BIT_KHR ? 3 : 2)
               .append(" (pbuffer)\n")
               .append("GL_VENDOR: ").append(GLES20.glGetString(GLES20.GL_VENDOR)).append('\n')
               .append("GL_RENDERER: ").append(GLES20.glGetString(GLES20.GL_RENDERER)).append('\n')
               .append("GL_VERSION: ").append(GLES20.glGetString(GLES20.GL_VERSION)).append('\n')
               .append("GL_SHADING_LANGUAGE_VERSION: ")
               .append(GLES20.glGetString(GLES20.GL_SHADING_LANGUAGE_VERSION)).append('\n');

            limit(out, "GL_MAX_TEXTURE_SIZE", GLES20.GL_MAX_TEXTURE_SIZE);
            limit(out, "GL_MAX_CUBE_MAP_TEXTURE_SIZE", GLES20.GL_MAX_CUBE_MAP_TEXTURE_SIZE);
            limit(out, "GL_MAX_RENDERBUFFER_SIZE", GLES20.GL_MAX_RENDERBUFFER_SIZE);
            limit(out, "GL_MAX_VERTEX_ATTRIBS", GLES20.GL_MAX_VERTEX_ATTRIBS);
            limit(out, "GL_MAX_VERTEX_UNIFORM_VECTORS", GLES20.GL_MAX_VERTEX_UNIFORM_VECTORS);
            limit(out, "GL_MAX_FRAGMENT_UNIFORM_VECTORS", GLES20.GL_MAX_FRAGMENT_UNIFORM_VECTORS);
            limit(out, "GL_MAX_VARYING_VECTORS", GLES20.GL_MAX_VARYING_VECTORS);
            limit(out, "GL_MAX_TEXTURE_IMAGE_UNITS", GLES20.GL_MAX_TEXTURE_IMAGE_UNITS);
            limit(out, "GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS", GLES20.GL_MAX_VERTEX_TEXTURE_IMAGE_UNITS);
            limit(out, "GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS",
                    GLES20.GL_MAX_COMBINED_TEXTURE_IMAGE_UNITS);
            if (client == EGL_OPENGL_ES3_BIT_KHR) {   // ES 3 only limits.
                limit(out, "GL_MAX_3D_TEXTURE_SIZE", GLES30.GL_MAX_3D_TEXTURE_SIZE);
                limit(out, "GL_MAX_ARRAY_TEXTURE_LAYERS", GLES30.GL_MAX_ARRAY_TEXTURE_LAYERS);
                limit(out, "GL_MAX_DRAW_BUFFERS", GLES30.GL_MAX_DRAW_BUFFERS);
                limit(out, "GL_MAX_COLOR_ATTACHMENTS", GLES30.GL_MAX_COLOR_ATTACHMENTS);
                limit(out, "GL_MAX_SAMPLES", GLES30.GL_MAX_SAMPLES);
                limit(out, "GL_MAX_UNIFORM_BLOCK_SIZE", GLES30.GL_MAX_UNIFORM_BLOCK_SIZE);
                limit(out, "GL_MAX_VERTEX_UNIFORM_COMPONENTS",
                        GLES30.GL_MAX_VERTEX_UNIFORM_COMPONENTS);
                limit(out, "GL_MAX_FRAGMENT_UNIFORM_COMPONENTS",
                        GLES30.GL_MAX_FRAGMENT_UNIFORM_COMPONENTS);
            }

            final int[] count = new int[1];
            GLES20.glGetIntegerv(GLES20.GL_NUM_COMPRESSED_TEXTURE_FORMATS, count, 0);
            // Clamps the driver's count to 0..512 before the array is sized. A reported 600 lists
            // 512 formats, and a negative count lists none.
            final int formats = Math.max(0, Math.min(count[0], 512));   // Defensive bound.
            // The array gets at least one slot so it is never empty. The query itself only runs
            // when there are formats to read.
            final int[] values = new int[Math.max(1, formats)];
            if (formats > 0)
                GLES20.glGetIntegerv(GLES20.GL_COMPRESSED_TEXTURE_FORMATS, values, 0);
            out.append("GL_COMPRESSED_TEXTURE_FORMATS (").append(formats).append("):");
            // Prints four names per line: i = 0, 4 and 8 start a new indented line, and the other
            // entries follow after two spaces.
            for (int i = 0; i < formats; i++)
                out.append(i % 4 == 0 ? "\n  " : "  ").append(formatName(values[i]));
            out.append('\n');

            final String extensionText = GLES20.glGetString(GLES20.GL_EXTENSIONS);
            // A null extension string gives an empty list. trim stops leading whitespace from
            // producing an empty first token.
            final String[] extensions = extensionText == null
                    ? new String[0] : extensionText.trim().split("\\s+");
            Arrays.sort(extensions);
            out.append("GL_EXTENSIONS (").append(extensions.length).append("):\n");
            for (final String extension : extensions)
                if (!extension.isEmpty()) out.append("  ").append(extension).append('\n');

            return out.toString();
        } finally {
            // Unbinds the context before destroying it, then releases this thread's EGL state.
            // This runs on the failure return as well as on success, and the destroy calls are
            // skipped for a context or surface that was never created.
            EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE,
                    EGL14.EGL_NO_CONTEXT);
            if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
            if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
            EGL14.eglReleaseThread();
        }
    }

    /**
     * Asks EGL for at most one config that renders with the given client bit, supports pbuffers
     * and has at least 8 bits per RGB channel. Returns null when the call fails or nothing
     * matches.
     */
    private static EGLConfig choose(EGLDisplay display, int clientBit) {
        final int[] attributes = {
                EGL14.EGL_RENDERABLE_TYPE, clientBit, EGL14.EGL_SURFACE_TYPE, EGL14.EGL_PBUFFER_BIT,
                EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_NONE
        };
        final EGLConfig[] configs = new EGLConfig[1];
        final int[] count = new int[1];
        return EGL14.eglChooseConfig(display, attributes, 0, configs, 0, 1, count, 0)
                && count[0] > 0 ? configs[0] : null;
    }

    /**
     * Reads one integer limit and appends it as "name: value". glGetError is read straight after,
     * so an enum the context rejects shows as an error code instead of the untouched zero in
     * value. Reading it also clears the flag before the next query.
     */
    private static void limit(StringBuilder out, String name, int parameter) {
        final int[] value = new int[1];
        GLES20.glGetIntegerv(parameter, value, 0);
        final int error = GLES20.glGetError();
        out.append(name).append(": ").append(error == GLES20.GL_NO_ERROR
                ? Integer.toString(value[0]) : "error 0x" + Integer.toHexString(error))
           .append('\n');
    }

    /**
     * Codes missing from the switch fall through to the two ASTC range checks. Anything else is
     * printed as unpadded lowercase hex.
     */
    public static String formatName(int format) {
        switch (format) {
            case 0x8C00: return "RGB_PVRTC_4BPPV1";
            case 0x8C02: return "RGBA_PVRTC_4BPPV1";
            case 0x83F0: return "RGB_S3TC_DXT1";
            case 0x83F1: return "RGBA_S3TC_DXT1";
            case 0x83F2: return "RGBA_S3TC_DXT3";
            case 0x83F3: return "RGBA_S3TC_DXT5";
            case 0x8C4C: return "SRGB_S3TC_DXT1";
            case 0x8C4D: return "SRGB_ALPHA_S3TC_DXT1";
            case 0x8C4E: return "SRGB_ALPHA_S3TC_DXT3";
            case 0x8C4F: return "SRGB_ALPHA_S3TC_DXT5";
            case 0x8DBB: return "RED_RGTC1";
            case 0x8DBD: return "RG_RGTC2";
            case 0x8E8C: return "RGBA_BPTC_UNORM";
            case 0x8E8D: return "SRGB_ALPHA_BPTC_UNORM";
            case 0x9274: return "RGB8_ETC2";
            case 0x9275: return "SRGB8_ETC2";
            case 0x9276: return "RGB8_PUNCHTHROUGH_ALPHA1_ETC2";
            case 0x9277: return "SRGB8_PUNCHTHROUGH_ALPHA1_ETC2";
            case 0x9278: return "RGBA8_ETC2_EAC";
            case 0x9279: return "SRGB8_ALPHA8_ETC2_EAC";
            case 0x9270: return "R11_EAC";
            case 0x9271: return "SIGNED_R11_EAC";
            case 0x9272: return "RG11_EAC";
            case 0x9273: return "SIGNED_RG11_EAC";
            case 0x8D64: return "ETC1_RGB8";
            case 0x8C92: return "ATC_RGB_AMD";
            case 0x8C93: return "ATC_RGBA_EXPLICIT_ALPHA_AMD";
            case 0x87EE: return "ATC_RGBA_INTERPOLATED_ALPHA_AMD";
            default:
                // Each ASTC range covers 14 consecutive codes, looked up in ASTC by offset. For
                // example, 0x93B2 is offset 2 and gives RGBA_ASTC_5x5, and the upper bound keeps
                // the index inside the array.
                if (format >= 0x93B0 && format <= 0x93BD)
                    return "RGBA_ASTC_" + ASTC[format - 0x93B0];
                if (format >= 0x93D0 && format <= 0x93DD)
                    return "SRGB8_ALPHA8_ASTC_" + ASTC[format - 0x93D0];
                return "0x" + Integer.toHexString(format);
        }
    }
}
