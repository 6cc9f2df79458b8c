/*
 * Computes Reed–Solomon error correction symbols in place, overwriting the last ecBytes entries of
 * the array with the remainder of the data polynomial, shifted up by ecBytes, divided by a
 * generator of degree ecBytes. Generators are built lazily and cached in a list indexed by degree,
 * which starts with the constant polynomial 1.
 */
package codec;

import java.util.ArrayList;
import java.util.List;

public final class ReedSolomonEncoder {
    private final GaloisField field;
    private final List generators;

    public ReedSolomonEncoder(final GaloisField field) {
        this.field = field;
        (generators = new ArrayList()).add(new GaloisPolynomial(field, new int[] { 1 }));
    }
    
    // Generator polynomials are cached by degree; missing degrees are built from the last cached one.
    private GaloisPolynomial buildGenerator(final int degree) {
        if (degree >= generators.size()) {
            GaloisPolynomial g = (GaloisPolynomial) generators.get(generators.size() - 1);
            for (int i = generators.size(); i <= degree; ++i) {
                // Each new degree multiplies the previous generator by the linear factor {1, exp(i
                // - 1 + base)}, so degree 2 with base 0 is the product of the factors for
                // exponents 0 and 1.
                g = g.multiply(new GaloisPolynomial(field, new int[] { 1, field.exp(i - 1 + field.getGeneratorBase()) }));
                generators.add(g);
            }
        }
        return (GaloisPolynomial) generators.get(degree);
    }
    
    public void encode(final int[] toEncode, final int ecBytes) {
        if (ecBytes == 0) {
            throw new IllegalArgumentException("No error correction bytes");
        }
        final int dataBytes = toEncode.length - ecBytes;
        // This also rejects any ecBytes that is equal to or greater than the array length.
        if (dataBytes <= 0) {
            throw new IllegalArgumentException("No data bytes provided");   
        }
        final GaloisPolynomial generator = buildGenerator(ecBytes);
        final int[] infoCoefficients = new int[dataBytes];
        System.arraycopy(toEncode, 0, infoCoefficients, 0, dataBytes);
        GaloisPolynomial info = new GaloisPolynomial(field, infoCoefficients);
        // The shift leaves ecBytes empty low-order slots, and the remainder from dividing by a
        // degree-ecBytes generator always fits in them.
        info = info.multiplyByMonomial(ecBytes, 1);
        final GaloisPolynomial[] qr = info.divide(generator);
        final int[] remainder = qr[1].getCoefficients();
        // The remainder is right-aligned in the error correction area, padded with leading zeros.
        final int numZeroCoefficients = ecBytes - remainder.length;
        for (int i = 0; i < numZeroCoefficients; ++i) {
            toEncode[dataBytes + i] = 0;
        }
        System.arraycopy(remainder, 0, toEncode, dataBytes + numZeroCoefficients, remainder.length);
    }
}
