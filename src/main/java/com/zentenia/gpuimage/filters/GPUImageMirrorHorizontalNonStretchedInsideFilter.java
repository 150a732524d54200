/*
 * Mirror filters in which each of the eight public fragment shaders maps an output texture
 * coordinate to an input sample, so that one half of the output reflects the other across the
 * centre line. Horizontal variants split on y and vertical ones split on x. The no-argument
 * constructor uses the horizontal non-stretched inside shader, and the String constructor accepts
 * any fragment shader; both pair it with the same pass-through vertex shader. After initialization
 * and after every output size change, update sends a zero point to the uniform location looked up
 * in onInit.
 */
package com.zentenia.gpuimage.filters;

import android.graphics.PointF;
import android.opengl.GLES20;

public class GPUImageMirrorHorizontalNonStretchedInsideFilter extends GPUImageFilter {
	/**
	 * Outside the band 0.25 < x < 0.75 the output is transparent black. Inside the band, x is
	 * rescaled so the band shows the whole input width: x = 0.25 samples 0 and x = 0.75 samples 1.
	 * Each y half shows the whole input height at half scale, with source row 0 meeting at the
	 * centre: y = 0 samples 1, y = 0.5 samples 0, and y = 1 samples 1.
	 */
	public static final String SHADER_HORIZONTAL_NONSTRETCHED_INSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ " if (textureCoordinate.x <= 0.25 || textureCoordinate.x >= 0.75) {"
			+ "   gl_FragColor = vec4(0.0, 0.0, 0.0, 0);\n"
			+ " } else if (textureCoordinate.y <= 0.5) {"
			+ "   highp vec2 textureCoordinateToUse = vec2((textureCoordinate.x - 0.5) * 2.0 + 0.5, (0.5 - textureCoordinate.y) * 2.0);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " } else {\n"
			+ "   highp vec2 textureCoordinateToUse = vec2((textureCoordinate.x - 0.5) * 2.0 + 0.5, (textureCoordinate.y - 0.5) * 2.0);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " }\n" + "}";

	/**
	 * Same band and scaling as above, but source row 1 meets at the centre and row 0 lies on both
	 * outer edges: y = 0 samples 0, y = 0.5 samples 1, and y = 1 samples 0.
	 */
	public static final String SHADER_HORIZONTAL_NONSTRETCHED_OUTSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ " if (textureCoordinate.x <= 0.25 || textureCoordinate.x >= 0.75) {"
			+ "   gl_FragColor = vec4(0.0, 0.0, 0.0, 0);\n"
			+ " } else if (textureCoordinate.y <= 0.5) {"
			+ "   highp vec2 textureCoordinateToUse = vec2((textureCoordinate.x - 0.5) * 2.0 + 0.5, textureCoordinate.y * 2.0);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " } else {\n"
			+ "   highp vec2 textureCoordinateToUse = vec2((textureCoordinate.x - 0.5) * 2.0 + 0.5, (1.0 - textureCoordinate.y) * 2.0);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " }\n" + "}";

	/**
	 * There is no band and no rescaling. Only the input half y in [0, 0.5] is sampled, reflected
	 * about the centre: y = 0 and y = 1 both sample 0.5, and y = 0.5 samples 0.
	 */
	public static final String SHADER_HORIZONTAL_STRETCHED_INSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, abs(0.5 - textureCoordinate.y));\n"
			+ "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ "}";

	/**
	 * Like the shader above, but samples the half y in [0.5, 1], with row 1 at the centre.
	 */
	public static final String SHADER_HORIZONTAL_STRETCHED_OUTSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ "highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x, 1.0 - abs(0.5 - textureCoordinate.y));\n"
			+ "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ "}";

	/**
	 * The horizontal non-stretched inside shader with x and y swapped: the band is 0.25 < y <
	 * 0.75, and source column 0 meets at x = 0.5.
	 */
	public static final String SHADER_VERTICAL_NONSTRETCHED_INSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ " if (textureCoordinate.y <= 0.25 || textureCoordinate.y >= 0.75) {"
			+ "   gl_FragColor = vec4(0.0, 0.0, 0.0, 0);\n"
			+ " } else if (textureCoordinate.x <= 0.5) {"
			+ "   highp vec2 textureCoordinateToUse = vec2((0.5 - textureCoordinate.x) * 2.0, (textureCoordinate.y - 0.5) * 2.0 + 0.5 );\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " } else {\n"
			+ "   highp vec2 textureCoordinateToUse = vec2((textureCoordinate.x - 0.5) * 2.0, (textureCoordinate.y - 0.5) * 2.0 + 0.5);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " }\n" + "}";

	/**
	 * Source column 1 meets at the centre and column 0 at both side edges.
	 */
	public static final String SHADER_VERTICAL_NONSTRETCHED_OUTSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ " if (textureCoordinate.y <= 0.25 || textureCoordinate.y >= 0.75) {"
			+ "   gl_FragColor = vec4(0.0, 0.0, 0.0, 0);\n"
			+ " } else if (textureCoordinate.x <= 0.5) {"
			+ "   highp vec2 textureCoordinateToUse = vec2(textureCoordinate.x * 2.0, (textureCoordinate.y - 0.5) * 2.0 + 0.5);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " } else {\n"
			+ "   highp vec2 textureCoordinateToUse = vec2((1.0 - textureCoordinate.x) * 2.0, (textureCoordinate.y - 0.5) * 2.0 + 0.5);\n"
			+ "   gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ " }\n" + "}";

	/**
	 * Samples only x in [0, 0.5], with column 0 at the centre.
	 */
	public static final String SHADER_VERTICAL_STRETCHED_INSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ "highp vec2 textureCoordinateToUse = vec2(abs(0.5 - textureCoordinate.x), textureCoordinate.y);\n"
			+ "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ "}";

	/**
	 * Samples only x in [0.5, 1], with column 1 at the centre.
	 */
	public static final String SHADER_VERTICAL_STRETCHED_OUTSIDE = "precision highp float;\n"
			+ "varying vec2 textureCoordinate;\n"
			+ "uniform sampler2D inputImageTexture;\n"
			+ "void main()\n"
			+ "{\n"
			+ "highp vec2 textureCoordinateToUse = vec2(1.0 - abs(0.5 - textureCoordinate.x), textureCoordinate.y);\n"
			+ "gl_FragColor = texture2D(inputImageTexture, textureCoordinateToUse);\n"
			+ "}";

	/**
	 * Fragment shader chosen by the no-argument constructor.
	 */
	private static String SHADER = SHADER_HORIZONTAL_NONSTRETCHED_INSIDE;

	/**
	 * Copies the vertex position unchanged and passes the xy of the input texture coordinate to
	 * the fragment shader as the varying they all read.
	 */
	private static final String VERTEX_SHADER =
				"attribute vec4 position;\n"
						+ "attribute vec4 inputTextureCoordinate;\n"
						+ " \n"
						+ "varying vec2 textureCoordinate;\n"
						+ " \n"
						+ "void main()\n"
						+ "{\n"
						+ "    gl_Position = position;\n"
						+ "    textureCoordinate = inputTextureCoordinate.xy;\n"
						+ "}";

	private int mTextureCoordinate;

	public GPUImageMirrorHorizontalNonStretchedInsideFilter() {
		super(VERTEX_SHADER, SHADER);
	}

	public GPUImageMirrorHorizontalNonStretchedInsideFilter(String fragmentShader) {
		// The caller's shader replaces only the fragment shader.
		super(VERTEX_SHADER, fragmentShader);
	}

	@Override
	public void onInit() {
		super.onInit();

		// Looked up only after super.onInit has built the program, because a uniform location
		// belongs to one linked program.
		mTextureCoordinate = GLES20.glGetUniformLocation(getProgram(),
				"textureCoordinate");
	}

	/**
	 * The point is sent once the filter is ready and again on every size change.
	 */
	@Override
	public void onInitialized() {
		super.onInitialized();
		update();
	}

	@Override
	public void onOutputSizeChanged(final int width, final int height) {
		super.onOutputSizeChanged(width, height);
		update();
	}

	/**
	 * Passes (0, 0) to the inherited setPoint at the location stored by onInit, so it has to run
	 * after onInit.
	 */
	public void update() {
		PointF point = new PointF();
		point.x = 0;
		point.y = 0;
		setPoint(mTextureCoordinate, point);
	}
}
