package at.lanrotia.mobsig.library.jws;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import org.spongycastle.crypto.digests.SHA256Digest;
import org.spongycastle.util.BigIntegers;

/**
 * Class for ECDH content key derivation, implementing 'Concat KDF'
 */
public class ECDHKeyDerivationData
{
    /**
     * 2^64, added to a negative agreement value before it is encoded.
     */
    private static final BigInteger TWO_COMPL_REF = BigInteger.ONE.shiftLeft(64);
    
    public byte[] apu = null;
    public byte[] apv = null;
    public int keyLenBits = 256;
    public String EncAlgoId = "A256GCM";
    private byte[] agreement_data = null;
    
    /**
     * @param agrrementData Result of the ECDH-Agreement data
     * @param fieldSize length in bytes of the curve's field, the fixed length of Z
     */
    public void setAgrrementData(BigInteger agrrementData, int fieldSize){
        // check if result is negative -> force postive two-complement version
        if (agrrementData.compareTo(BigInteger.ZERO) < 0){
            // A negative v becomes v + 2^64; for example -1 becomes 2^64 - 1.
            agrrementData = agrrementData.add(TWO_COMPL_REF);
        }
        // Z is the unsigned big-endian value at the field length, as the receiver's KDF writes it.
        // Z goes into the KDF input without a length prefix.
        this.agreement_data = BigIntegers.asUnsignedByteArray(fieldSize, agrrementData);
    }
    
    /**
     * @param apu base64url encoded
     */
    public void setApu(String apu){
        if (apu == null){
            this.apu = null;
            return;
        }
        try {
            this.apu = JwHelper.base64UrlDecode(apu);
        } catch (Exception e) {
            this.apu = null;
        }
        // also allow unencoded strings
        if (this.apu == null){
            // If the decoder gives null or fails, the raw UTF-8 bytes of the string are used as the party
            // info.
            this.apu = apu.getBytes(StandardCharsets.UTF_8);
        }
    }
    
    /**
     * @param apv base64url encoded
     */
    public void setApv(String apv){
        if (apv == null){
            this.apv = null;
            return;
        }
        try {
            this.apv = JwHelper.base64UrlDecode(apv);
        } catch (Exception e) {
            this.apv = null;
        }
        // also allow unencoded strings
        if (this.apv == null){
            this.apv = apv.getBytes(StandardCharsets.UTF_8);
        }
    }    
    
    /**
     * Each round hashes a 4-byte counter followed by GetByteData() with SHA-256 and appends the
     * 32-byte digest. The output is truncated to keyLenBits / 8 bytes: 256 bits gives one round and
     * 32 bytes, 384 bits gives two rounds cut to 48 bytes. It returns null if the agreement was never set or hashing
     * fails.
     */
    public byte[] GetCek(){
        // Implementation of 'Concat KDF'
        try {
            byte[] data = this.GetByteData();
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            // Integer division, so 0 or a negative length runs no rounds and returns an empty
            // array.
            int requiredLen = this.keyLenBits / 8;
            int round = 1;
            while (ms.size() < requiredLen) {
                ByteArrayOutputStream t = new ByteArrayOutputStream();
                // write counter
                this.WriteInt(t, round);
                // write Z and other info
                t.write(data, 0, data.length);
                byte[] tdata = t.toByteArray();
                SHA256Digest digest = new SHA256Digest();
                digest.update(tdata, 0, tdata.length);
                byte[] cek = new byte[digest.getDigestSize()];
                digest.doFinal(cek, 0);
                // append to the output stream
                ms.write(cek, 0, cek.length);
                // The counter starts at 1 and goes up once per 32-byte block.
                ++round;
            }
            ms.flush();
            return Arrays.copyOf(ms.toByteArray(), Math.max(requiredLen, 0));
        } catch (Exception e) {
            return null;
        }
    }
    
    /**
     * Layout is Z || len(alg) || alg || len(apu) || apu || len(apv) || apv || keyLenBits, with
     * every int as 4 bytes big-endian. Null and empty apu/apv produce the same bytes, a zero
     * length with no data.
     */
    public byte[] GetByteData() {
        if (this.agreement_data == null){
            return null;
        }
        try {
            ByteArrayOutputStream ms = new ByteArrayOutputStream();
            byte[] temp;

            // write Z (agreement data)
            ms.write(this.agreement_data, 0, this.agreement_data.length);
            
            // write MTU (algo id) length and string
            temp = this.EncAlgoId.getBytes(StandardCharsets.US_ASCII);
            WriteInt(ms, temp.length);
            ms.write(temp, 0, temp.length);
            
            // write MTU (apu) length and string
            if (this.apu == null){
                WriteInt(ms, 0);
            } else {
                WriteInt(ms, this.apu.length);
                ms.write(this.apu, 0, this.apu.length);
            }
            
            // write MTV (apv) length and string
            if (this.apv == null){
                WriteInt(ms, 0);
            } else {
                WriteInt(ms, this.apv.length);
                ms.write(this.apv, 0, this.apv.length);
            }

            // write key length in bits
            WriteInt(ms, this.keyLenBits);
            ms.flush();
            return ms.toByteArray();
        } catch (Exception e) {
            return null;
        }
    }    
    
    /**
     * Writes exactly 4 bytes, for example 256 gives 00 00 01 00.
     */
    private void WriteInt(ByteArrayOutputStream ms, int len) {
        ByteBuffer bb = ByteBuffer.allocate(4);
        bb.order(ByteOrder.BIG_ENDIAN);
        bb.putInt(len);
        byte[] lenbytes = bb.array();
        ms.write(lenbytes, 0, lenbytes.length);
    }    
}
