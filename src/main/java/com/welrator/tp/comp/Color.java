package com.welrator.tp.comp;

import java.io.Serializable;

/** A colour of a UI component (a type of the onChangeColor callback; nothing here builds one). */
public class Color implements Serializable
{
}
