/*
 * Declares an empty type with no fields or methods.
 */
package am.doit.dohome.pro.Bean;

public class DeviceStateInfo {
}
