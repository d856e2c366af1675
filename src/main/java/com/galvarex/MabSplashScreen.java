/*
 * Shows one image as a full-view splash with OpenGL ES 2. init uploads the decoded drawable into a
 * texture, links a two-shader program and fills a direct buffer with one quad. updateViewSize
 * stores the surface size, renderTexture clears to black and draws the quad with that texture, and
 * tearDown frees the texture and program. init needs a current GL context and must run before
 * renderTexture. Until updateViewSize is called, width and height stay 0, so the viewport has no
 * area.
 */
package com.galvarex;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws a drawable resource over the whole GL view with OpenGL ES 2 while the engine starts.
 * Runs on the render thread.
 */
public class MabSplashScreen
{
	/**
	 * Positions go straight through as clip coordinates with no matrix, so the quad's corners at
	 * -1 and 1 land on the viewport's edges.
	 */
	private static final String VERTEX_SHADER =
		"attribute vec2 a_position;\n" +
		"attribute vec2 a_uv;\n" +
		"varying vec2 v_uv;\n" +
		"void main() {\n" +
		"  v_uv = a_uv;\n" +
		"  gl_Position = vec4(a_position, 0.0, 1.0);\n" +
		"}\n";

	private static final String FRAGMENT_SHADER =
		"precision mediump float;\n" +
		"varying vec2 v_uv;\n" +
		"uniform sampler2D u_texture;\n" +
		"void main() {\n" +
		"  gl_FragColor = texture2D(u_texture, v_uv);\n" +
		"}\n";

	//! x, y, u, v of a strip that covers the view; v runs down as the bitmap's rows do
	private static final float[] QUAD = {
		-1f, -1f, 0f, 1f,
		 1f, -1f, 1f, 1f,
		-1f,  1f, 0f, 0f,
		 1f,  1f, 1f, 0f,
	};

	/**
	 * An array because glGenTextures writes the new name into an array.
	 */
	private int[] texture = new int[1];
	private int program = 0;
	private int width = 0, height = 0;
	/**
	 * A direct buffer in native byte order, because GL reads vertex data from native memory: 16
	 * floats of 4 bytes each is 64 bytes.
	 */
	private FloatBuffer quad;

	public void init(Context context, int resource)
	{
		quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// After put the position is at the end, so it is reset to 0 or GL would read past the
		// data.
		quad.put(QUAD).position(0);

		// decodeResource gives null when the resource can't be decoded; the texture is still
		// generated and configured, but it gets no image.
		Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resource);
		GLES20.glGenTextures(1, texture, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		// Linear filtering without mipmaps and clamp-to-edge wrapping keep a non-power-of-two
		// bitmap usable as a complete texture in ES 2.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		if (bitmap != null)
		{
			GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
			// After texImage2D the pixels are held by GL, so the bitmap's memory can be freed.
			bitmap.recycle();
		}
		else
		{
			MabLog.err("Splash screen resource " + resource + " could not be decoded");
		}

		program = GLES20.glCreateProgram();
		GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
		GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
		// Attribute locations take effect only if bound before glLinkProgram; indices 0 and 1 are
		// the ones renderTexture feeds.
		GLES20.glBindAttribLocation(program, 0, "a_position");
		GLES20.glBindAttribLocation(program, 1, "a_uv");
		GLES20.glLinkProgram(program);
	}

	private static int compile(int type, String source)
	{
		int shader = GLES20.glCreateShader(type);
		GLES20.glShaderSource(shader, source);
		GLES20.glCompileShader(shader);
		return shader;
	}

	public void updateViewSize(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	public void renderTexture()
	{
		GLES20.glViewport(0, 0, width, height);
		GLES20.glClearColor(0f, 0f, 0f, 1f);
		GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);

		GLES20.glUseProgram(program);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
		// Unit 0, to match glActiveTexture(GL_TEXTURE0) above.
		GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "u_texture"), 0);

		// The buffer is interleaved with a 16-byte stride: from float 0 it yields x,y and from
		// float 2 it yields u,v, so vertex 1's position starts at byte 16.
		quad.position(0);
		GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(0);
		quad.position(2);
		GLES20.glVertexAttribPointer(1, 2, GLES20.GL_FLOAT, false, 16, quad);
		GLES20.glEnableVertexAttribArray(1);

		// A strip of 4 vertices makes two triangles, (0,1,2) and (1,2,3), covering the square.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);

		GLES20.glDisableVertexAttribArray(0);
		GLES20.glDisableVertexAttribArray(1);
	}

	public void tearDown()
	{
		GLES20.glDeleteTextures(1, texture, 0);
		GLES20.glDeleteProgram(program);
		program = 0;
	}
}
