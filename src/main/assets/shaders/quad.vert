// A textured quad: positions through u_MvpMatrix, texture coordinates through u_TexMatrix.
uniform mat4 u_MvpMatrix;
uniform mat4 u_TexMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoord;
varying vec2 v_TexCoord;

void main() {
    gl_Position = u_MvpMatrix * a_Position;
    v_TexCoord = (u_TexMatrix * vec4(a_TexCoord, 0.0, 1.0)).xy;
}
