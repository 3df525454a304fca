package com.beldenia.redline.kmsmodule;

/**
 * Base class of the security classes.
 */
public abstract class AbstractKey {
}
