/*
 * Empty subclass; every behaviour comes from MainActivity under the name Main.
 */
package com.garlano.npolls;

public class Main extends MainActivity { }
