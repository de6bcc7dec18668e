/*
 * Declares UserModel, an empty nested class with no members.
 */
package com.gardario;

public class InfaMUDBHelper {
    public static class UserModel {
    }
}
