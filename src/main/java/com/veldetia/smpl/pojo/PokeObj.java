package com.veldetia.smpl.pojo;

/**
 * Response of the poke update endpoint; its content is not read.
 */
public class PokeObj {
}
