/*
 * Renders camera frames, delivered as RGB565 byte arrays, onto an OpenGL ES 1.x surface that
 * redraws only when a new frame is posted. Callers size it with setNumCams and setImageSize, then
 * feed frames through setFrameData or setCamFrameData, each of which stores a wrapped buffer and
 * requests a render. On the GL thread, onDrawFrame picks one of three paths: a
 * perspective-projected textured quad, a cropped draw-texture blit in full screen, or two
 * side-by-side blits when two textures are valid. computeLayout derives the quad geometry and the
 * letterboxed view rectangle shared by the draw paths and convertTouchPoint, while setFullScreen
 * marks the layout dirty so the projection is rebuilt on the next frame.
 */
package telvezo.app.usbcamera;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;
import javax.microedition.khronos.opengles.GL11Ext;

public class GLView extends GLSurfaceView implements GLSurfaceView.Renderer {
    private final FpsCounter fpsCounter = new FpsCounter();
    /**
     * GL texture names per camera, and a scratch array handed to glGenTextures; both are sized by
     * setNumCams.
     */
    private int[] textures, newTextureIds;	// indexed by camera index
    /**
     * Latest frame per camera; a null slot is skipped when drawing.
     */
    private ByteBuffer[] frameBuffers;
    private FloatBuffer vertexBuffer, texCoordBuffer;
    /**
     * Letterboxed picture rectangle in surface pixels, as computed by computeLayout.
     */
    private int viewWidth, viewHeight, offsetX, offsetY;
    /**
     * The image is the visible picture and the buffer is the uploaded texture, which may be
     * larger; their ratio limits the texture coordinates.
     */
    private int imageWidth, imageHeight, bufferWidth, bufferHeight;
    /**
     * validTextureLength is how many cameras are shown side by side, capped at numCams.
     */
    private int numCams, validTextureLength;
    private int[] cropRect;														// DrawTexture is disabled while this is null

    private int surfaceWidth, surfaceHeight;
    private boolean texturesCreated, imageSizeSet, surfaceCreated;

    /**
     * layoutDirty makes the next onDrawFrame re-run applyViewport with the stored surface size.
     */
    private boolean layoutDirty = false, fullScreen = false;

    public GLView (Context context) {
		super (context);
		setRenderer (this);
		setRenderMode (RENDERMODE_WHEN_DIRTY);
	    getHolder ().setFormat (PixelFormat.TRANSLUCENT);
	}

    private void computeLayout (Rect surfaceFrame) {
        // For a 640x480 image in a 1024x512 buffer, texU is 0.625 and texV is 0.9375, so the quad
        // samples only the filled part of the texture.
        final float texU = (float)imageWidth / bufferWidth;
        final float texV = (float)imageHeight / bufferHeight;
        final int surfW = surfaceFrame.right - surfaceFrame.left;
        final int surfH = surfaceFrame.bottom - surfaceFrame.top;
        float nearX, nearY;
        if (surfW > surfH) {
            // Landscape 16:9 images get a fixed half-extent: 1280x720 gives 1280*9/720 = 16. A
            // 640x480 image gives 12, so it takes the other branch with nearX 1 and nearY 0.75.
            if (imageHeight != 0 && (imageWidth * 9 / imageHeight) == 16) {
                nearX = 1.35f;
                nearY = .76f;
            } else {
                nearX = 1.f;
                nearY = (float)imageHeight / imageWidth;
            }
        } else {
            // In portrait the quad width follows the surface aspect, and its height follows the
            // image aspect shrunk by 0.9.
            nearX = (float)surfW / surfH;
            nearY = (float)imageHeight / imageWidth * nearX * .9f;
        }
        // The content aspect is the image aspect times the number of shown cameras. On a 1920x1080
        // surface, one 640x480 camera (1.33) pillarboxes to viewWidth 1440 with offsetX 240. Two
        // cameras (2.67) letterbox to viewHeight 720 with offsetY 180.
        if (surfW > surfH && (float)surfW / surfH > (float)(imageWidth * validTextureLength) / imageHeight) {
            viewHeight	= surfH;
            viewWidth	= (int) ((float) (imageWidth * validTextureLength) / imageHeight * surfH);
            offsetX		= (surfW - viewWidth) / 2;
            offsetY		= 0;
        } else {
            viewHeight	= (int) ((float) imageHeight / (imageWidth * validTextureLength) * surfW);
            viewWidth	= surfW;
            offsetX		= 0;
            offsetY		= (surfH - viewHeight) / 2;
        }
        // Vertices run bottom-left, top-left, bottom-right, top-right for the triangle strip. The
        // bottom vertices take v = texV, so the buffer's first row appears at the top.
        uploadQuadBuffers (
                        new float[] { 0, texV, 0, 0, texU, texV, texU, 0 },
                        new float[] { -nearX, -nearY, 0, -nearX, nearY, 0, nearX, -nearY, 0, nearX, nearY, 0, });
    }	// computeLayout

    private void applyViewport (GL10 gl, final int width, final int height) {
        // A zero size returns before layoutDirty is cleared, so the re-layout is retried on the
        // next frame.
        if (width == 0 || height == 0) {
            return;
        }
        Rect surfaceFrame = getHolder ().getSurfaceFrame ();
        // A surface frame with no width means the holder has no real size yet, so the layout is
        // left as it was.
        if (surfaceFrame.right > 0) {
            computeLayout (surfaceFrame);
        }

        if (fullScreen) {
            setOrthoView (gl, width, height);
        } else {
            setPerspectiveView (gl, width, height);
        }

        surfaceWidth	= width;
        surfaceHeight	= height;
        layoutDirty		= false;
    }	// applyViewport

	/**
	 * Each texture uses nearest minification, linear magnification, clamped edges and REPLACE
	 * mode, so texels are drawn without being tinted by the current color. It must run on the GL
	 * thread after setNumCams has allocated the arrays.
	 */
	private void createTextures (GL10 gl) {
		if (!texturesCreated) {
            if (0 <= numCams) {
                System.arraycopy (textures, 0, newTextureIds, 0, numCams);
            }
            gl.glDeleteTextures (numCams, newTextureIds, 0);
        }
		gl.glGenTextures (numCams, newTextureIds, 0);
        for (int i = 0; i < newTextureIds.length; ++i) {
            gl.glBindTexture (GL10.GL_TEXTURE_2D, textures[i] = newTextureIds[i]);
            gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
            gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
            gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexParameterf (GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_CLAMP_TO_EDGE);
            gl.glTexEnvf (GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_REPLACE);
        }
        texturesCreated = true;
	}

	private void drawFrame (GL10 gl) {
        fpsCounter.countFrame ();
        gl.glClear (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        if (frameBuffers != null && frameBuffers[0] != null && textures != null) {
            // Loading the identity replaces any modelview, so the quad sits 2 units in front of
            // the eye. At that distance the 45 degree field spans about ±0.83 vertically, which
            // the 0.76 half-height nearly fills.
            gl.glLoadIdentity ();
            gl.glTranslatef (0, 0,-2);

            gl.glBindTexture (GL10.GL_TEXTURE_2D, textures[0]);
            // The whole buffer is re-uploaded every frame as RGB565 at two bytes per pixel, so a
            // frame must hold at least bufferWidth*bufferHeight*2 bytes.
            gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bufferWidth, bufferHeight, 0,
                                GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, frameBuffers[0]);
            gl.glEnableClientState (GL10.GL_VERTEX_ARRAY);
            gl.glEnableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
            gl.glFrontFace (GL10.GL_CW);
            gl.glVertexPointer (3, GL10.GL_FLOAT, 0, vertexBuffer);
            gl.glTexCoordPointer (2, GL10.GL_FLOAT, 0, texCoordBuffer);
            gl.glDrawArrays (GL10.GL_TRIANGLE_STRIP, 0, 4);

            gl.glDisableClientState (GL10.GL_VERTEX_ARRAY);
            gl.glDisableClientState (GL10.GL_TEXTURE_COORD_ARRAY);
        }
	}	// drawFrame

    private void drawMultiCameras (GL10 gl) {
        fpsCounter.countFrame ();
        gl.glClear (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        if (frameBuffers != null && frameBuffers[0] != null && textures != null) {
            // This path runs only when validTextureLength is 2, and setValidTextureLength caps
            // that at numCams, so both slots exist. Camera i is drawn into half i of the view
            // rectangle: with viewWidth 1920, the second starts at offsetX + 960. The draw-texture
            // extension works in window pixels, independent of the matrices.
            for (int i = 0; i < 2; ++i) {
                if (frameBuffers[i] == null) {
                    continue;
                }
                gl.glBindTexture (GL10.GL_TEXTURE_2D, textures[i]);
                gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bufferWidth, bufferHeight, 0,
                        GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, frameBuffers[i]);
                ((GL11) gl).glTexParameteriv (GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
                ((GL11Ext) gl).glDrawTexfOES (offsetX + viewWidth / 2.f * i, offsetY, 0, viewWidth / 2.f, viewHeight);
            }
        }
    }

    private void drawCroppedFrame (GL10 gl) {
        // Before setImageSize there is no crop rectangle, so nothing is cleared or drawn.
        if (cropRect == null) {
            return;
        }
        fpsCounter.countFrame ();
        gl.glClear (GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
        if (frameBuffers != null && frameBuffers[0] != null && textures != null) {
            gl.glLoadIdentity ();
            gl.glEnable (GL10.GL_TEXTURE_2D);

            gl.glBindTexture (GL10.GL_TEXTURE_2D, textures[0]);
            gl.glTexImage2D (GL10.GL_TEXTURE_2D, 0, GL10.GL_RGB, bufferWidth, bufferHeight, 0,
                            GL10.GL_RGB, GL10.GL_UNSIGNED_SHORT_5_6_5, frameBuffers[0]);
            ((GL11)gl).glTexParameteriv (GL10.GL_TEXTURE_2D, GL11Ext.GL_TEXTURE_CROP_RECT_OES, cropRect, 0);
            ((GL11Ext)gl).glDrawTexfOES (offsetX, offsetY, 0, viewWidth, viewHeight);
        }
    }	// drawCroppedFrame

    private void uploadQuadBuffers (float[] texCoords, float[] vtxBuffers) {
        // GL reads vertex arrays from native memory, so the buffers are direct and in native byte
        // order. Each position is reset to 0 so the pointer starts at the first float.
        ByteBuffer byteBuffer = ByteBuffer.allocateDirect (vtxBuffers.length * 4);
        byteBuffer.order (ByteOrder.nativeOrder ());
        vertexBuffer = byteBuffer.asFloatBuffer ();
        vertexBuffer.put (vtxBuffers);
        vertexBuffer.position (0);

        byteBuffer = ByteBuffer.allocateDirect (texCoords.length * 4);
        byteBuffer.order (ByteOrder.nativeOrder ());
        texCoordBuffer = byteBuffer.asFloatBuffer ();
        texCoordBuffer.put (texCoords);
        texCoordBuffer.position (0);
    }	// uploadQuadBuffers

	private void setPerspectiveView (GL10 gl, int width, int height) {
	        if(height == 0) { // Prevent A Divide By Zero If The Window Is Too Small
	                height = 1; // Making Height Equal One
	        }

	        gl.glViewport (0, 0, width, height);	// Reset The Current Viewport
	        gl.glMatrixMode (GL10.GL_PROJECTION);	// Select The Projection Matrix
	        gl.glLoadIdentity ();					// Reset The Projection Matrix
        GLU.gluPerspective (gl, 45.0f, (float) width / (float) height, 1.0f, 100.0f);
	        gl.glMatrixMode (GL10.GL_MODELVIEW);	// Select The Modelview Matrix
	        gl.glLoadIdentity ();					// Reset The ModalView Matrix
        GLU.gluLookAt (gl, 0, 0, 5.1f, // eye
                                        0, 0, 0.0f, // center
                                        0.0f, 1.0f, 0.0f); // up

	        gl.glNormal3f (0, 0, 1);
	}

    private void setOrthoView (GL10 gl, int width, int height) {
        if (height == 0) { // Prevent A Divide By Zero If The Window Is Too Small
            return;
        }

        gl.glViewport (0, 0, width, height);	// Reset The Current Viewport
        gl.glMatrixMode (GL10.GL_PROJECTION);	// Select The Projection Matrix
        gl.glLoadIdentity ();					// Reset The Projection Matrix
        // Maps one unit to one pixel with the origin at the bottom-left.
        GLU.gluOrtho2D (gl, 0.f, width, 0.f, height);
        gl.glMatrixMode (GL10.GL_MODELVIEW);
        gl.glLoadIdentity ();
    }

    public void convertTouchPoint (float touchX, float touchY, int textureWidth, int textureHeight, int[] ptInTexture) {
        // A missing or short output array leaves the caller's values untouched.
        if (ptInTexture == null || ptInTexture.length < 2) {
            return;
        }
        float x = touchX - offsetX;
        float y = touchY - offsetY;
        if (!fullScreen && validTextureLength == 1) {
            x = (float) Math.sqrt (x * x + 4);
            y = (float) Math.sqrt (y * y + 4);
        }
        // The touch is converted to view-relative pixels, then scaled by integer division. With
        // offsetX 240, viewWidth 1440 and a 640-wide texture, touchX 960 gives 720*640/1440 = 320.
        ptInTexture[0] = (int) x * textureWidth / viewWidth;
        ptInTexture[1] = (int) y * textureHeight / viewHeight;
    }

	public boolean isReady () {
		return (imageSizeSet && surfaceCreated);
	}

    public void setFrameData (byte[] frameData) {
        if (frameData != null) {
            // wrap shares the caller's array, so later writes to it show up in the next upload. A
            // null frame leaves only the clear.
            frameBuffers[0] = ByteBuffer.wrap (frameData);
        } else {
            frameBuffers[0] = null;
        }
        requestRender ();
    }	// setFrameData

    public void setCamFrameData (byte[] frameData, int camIndex) {
        // Indices beyond the allocated cameras are ignored.
        if (camIndex >= frameBuffers.length) {
            return;
        }
        if (frameData != null) {
            frameBuffers[camIndex] = ByteBuffer.wrap (frameData);
        } else {
            frameBuffers[camIndex] = null;
        }
        requestRender ();
    }	// setCamFrameData

    /**
     * Stored only; it takes effect when a dirty layout is re-applied in onDrawFrame.
     */
    protected void setSurfaceSize (final int width, final int height) {
        surfaceWidth	= width;
        surfaceHeight	= height;
    }

    @Override
    public void onDrawFrame (GL10 gl) {
        if (layoutDirty) {
            applyViewport (gl, surfaceWidth, surfaceHeight);
        }
        // Full screen with one camera uses the crop blit, two valid textures use the split blit,
        // and every other case draws the perspective quad.
        if (fullScreen && validTextureLength == 1) {
            drawCroppedFrame (gl);
            return;
        }
        if (validTextureLength == 2) {
            drawMultiCameras (gl);
            return;
        }
        drawFrame (gl);
    }	// onDrawFrame

	@Override
	public void onSurfaceChanged (GL10 gl, int width, int height) {
        applyViewport (gl, width, height);
	}	// onSurfaceChanged

	@Override
	public void onSurfaceCreated (final GL10 gl, final EGLConfig eglconfig) {
        // computeLayout divides by the image and buffer sizes, so it waits until setImageSize has
        // supplied them.
        if (0 < imageWidth) {
            computeLayout (getHolder ().getSurfaceFrame ());
        }
        createTextures (gl);
        gl.glEnable (GL10.GL_TEXTURE_2D);					// Enable Texture Mapping
        gl.glClearColor (0, 0, 0, .5f);						// Black Background
        gl.glClearDepthf (1.0f);							// Depth Buffer Setup
        surfaceCreated = true;
	}

	@Override
	public boolean performClick () {
		return super.performClick ();
	}

	public void setFullScreen (final boolean _fullScreen) {
		fullScreen = _fullScreen;
		layoutDirty = true;
	}

    public void setImageSize (int imgWidth, int imgHeight, int bufWidth, int bufHeight) {
        imageWidth	= imgWidth;
        imageHeight	= imgHeight;
        bufferWidth	= bufWidth;
        bufferHeight= bufHeight;
        // The crop starts at row imgHeight with a negative height, flipping the image vertically
        // and skipping the buffer's padding. For example, 640x480 gives {0, 480, 640, -480}.
        cropRect	= new int[] { 0, imgHeight, imgWidth, -imgHeight };
        Rect surfaceFrame = getHolder ().getSurfaceFrame ();
        if (surfaceFrame.right > 0) {
            computeLayout (surfaceFrame);
        }
        imageSizeSet = true;
    }

    public void setNumCams (int _numCams) {
        // Zero or negative counts become one camera. Reallocating resets every texture and frame
        // slot and shows all cameras.
        if (_numCams <= 0) {
            _numCams = 1;
        }
        textures = new int[_numCams];
        frameBuffers = new ByteBuffer[_numCams];
        newTextureIds = new int[_numCams];
        numCams	= _numCams;
        validTextureLength = numCams;
	}

    public void setValidTextureLength (int validLen) {
        // Requests beyond numCams are clamped. The layout is recomputed only on a real change,
        // because the content aspect depends on this count.
        if (numCams < validLen) {
            validLen	= numCams;
        }
        int previous	= validTextureLength;
        validTextureLength	= validLen;
        if (previous != validLen) {
            Rect surfaceFrame = getHolder ().getSurfaceFrame ();
            if (surfaceFrame.right > 0) {
                computeLayout (surfaceFrame);
            }
        }
    }
}	// GLView
