package com.gs.ftt.dto;

/**
 * Objeto de base de datos relacional que solo nombran las interfaces; MongoDB no lo usa.
 */
public class PatchColumn {
}
