package com.telvator.bfglib.bfgreporting;

/**
 * Install event; it carries only the standard params.
 */
public class bfgInstallParams extends bfgStandardParams
{
}
