/*
 * Names three server targets as plain enum constants without fields.
 */
package pl.fenbenex.mediasync.net;

public enum ServerVersion
{
    PROD,
    DEV,
    SANDBOX
}
