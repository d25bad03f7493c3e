// An external (camera or video) texture. With u_KeyOn = 1, pixels whose colour lies within
// 1 - u_Accuracy of u_KeyColor (RGB distance) are dropped.
#extension GL_OES_EGL_image_external : require
precision mediump float;
uniform samplerExternalOES u_Texture;
uniform float u_KeyOn;
uniform vec3 u_KeyColor;
uniform float u_Accuracy;
varying vec2 v_TexCoord;

void main() {
    vec4 color = texture2D(u_Texture, v_TexCoord);
    if (u_KeyOn > 0.5 && distance(color.rgb, u_KeyColor) < 1.0 - u_Accuracy) {
        discard;
    }
    gl_FragColor = color;
}
