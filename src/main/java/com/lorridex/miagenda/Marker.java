/*
 * Declares no methods, so implementing it adds no members to a type.
 */
package com.lorridex.miagenda;

interface Marker{
}
