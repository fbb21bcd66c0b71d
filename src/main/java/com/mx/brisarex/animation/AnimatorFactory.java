/*
 * Exposes one shared DefaultAnimatorFactory through the nested Holder class, built when Holder is
 * first initialized.
 */
package com.mx.brisarex.animation;

/**
 * 动画类工厂
 * 
 */
public interface AnimatorFactory {

    public static class Holder {
        static DefaultAnimatorFactory instance = new DefaultAnimatorFactory();

        public static DefaultAnimatorFactory getInstance() {
            return instance;
        }
    }
}
