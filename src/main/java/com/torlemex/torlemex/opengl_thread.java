/*
 * Runs native work on its own thread with a separate EGL context. The constructor creates that
 * context with the main context as its share context, so objects made in one context can be used
 * in the other. run then makes the context current on a 1x1 pbuffer surface and calls the native
 * entry point. After that call returns, run releases and destroys both the context and the
 * surface.
 */
package com.torlemex.torlemex;

import android.opengl.EGL14;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;

public class opengl_thread extends Thread {
  private EGL10 egl_;
  private EGLContext main_context_;
  private EGLDisplay display_;
  private EGLConfig egl_config_;
  private int[] attribs_;
  private EGLContext context_;
  
  public opengl_thread (EGL10 egl, EGLContext main_context, EGLDisplay display, EGLConfig egl_config, int[] attribs)
  {
    egl_= egl;
    display_ = display;
    egl_config_=egl_config;
    main_context_ = main_context;
    attribs_ = attribs;
    context_ = egl_.eglCreateContext(display_, egl_config_, main_context_, attribs);
    if (context_==EGL10.EGL_NO_CONTEXT)
    {
    }
  }
  
  public void run()
  {
    // 1x1 pbuffer surface without texture binding
    int[] surfaceAttribs = {
        EGL10.EGL_WIDTH, 1,
        EGL10.EGL_HEIGHT, 1,
        EGL14.EGL_TEXTURE_TARGET, EGL14.EGL_NO_TEXTURE,
        EGL14.EGL_TEXTURE_FORMAT, EGL14.EGL_NO_TEXTURE,
        EGL10.EGL_NONE
    };
    // The pbuffer gives the context a surface to be current on without a window; its 1x1 size
    // keeps its memory small.
    EGLSurface local_surface = egl_.eglCreatePbufferSurface(display_, egl_config_, surfaceAttribs);
    if (!egl_.eglMakeCurrent(display_, local_surface, local_surface, context_))
    {
    }
    AppLib.openglthreadrun();
    // The context is released, then destroyed with its surface, once openglthreadrun returns.
    egl_.eglMakeCurrent(display_, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
    egl_.eglDestroySurface(display_, local_surface);
    egl_.eglDestroyContext(display_, context_);
  }
}
