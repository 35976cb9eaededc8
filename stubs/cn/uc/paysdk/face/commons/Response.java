/*
 * Stand-in for the UC pay SDK's success answer (not served by any registry); AppActivity reads none of it.
 */
package cn.uc.paysdk.face.commons;

public class Response {
}
