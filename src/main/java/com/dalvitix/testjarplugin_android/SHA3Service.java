/*
 * Hashes a message with keccak.getHash and Parameters.SHA3_512, returning any exception as text
 * prefixed "error:".
 */
package com.dalvitix.testjarplugin_android;

public class SHA3Service{

    private Keccak keccak = new Keccak();

    public String CryptogramString(String message){

        String rt;
        try {
            rt = keccak.getHash(message, Parameters.SHA3_512);
        } catch (Exception e) {
            rt = "error:"+e.toString();
        }
        return rt;
    }
}
