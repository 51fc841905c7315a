/*
 * Applies one Glicko-2 rating period, updating a player's rating, deviation and volatility from a
 * list of opponents and scores. Rating keeps each value both on the display scale and on the
 * internal mu/phi scale, converted through the 173.7178 factor. updateRating works on mu and phi,
 * then writes back through setValues so both scales agree. The new volatility comes from an
 * iterative root search, after which phi and mu follow directly.
 */
package com.dorvinex.moves.nengine;

import java.util.List;

public class Glicko2 {

    public static class Rating {
        private double deviation;
        private double mu;
        private double phi;
        private double rating;
        private double volatility;

        public Rating(String rating, String deviation, String volatility) {
            setValues(Double.parseDouble(rating), Double.parseDouble(deviation), Double.parseDouble(volatility));
        }

        public double getDeviation() {
            return this.deviation;
        }

        public double getRating() {
            return this.rating;
        }

        double getPhi() {
            return this.phi;
        }

        double getMu() {
            return this.mu;
        }

        public double getVolatility() {
            return this.volatility;
        }

        /**
         * Refreshes mu only; a changed deviation must go through setValues to keep phi in step.
         */
        public void setRating(double rating) {
            this.rating = rating;
            this.mu = toMu(rating);
        }

        public final void setValues(double rating, double deviation, double volatility) {
            this.rating = rating;
            this.deviation = deviation;
            this.volatility = volatility;
            this.mu = toMu(rating);
            this.phi = toPhi(deviation);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Rating [rating=");
            sb.append(this.rating);
            sb.append(", deviation=");
            sb.append(this.deviation);
            sb.append(", volatility=");
            sb.append(this.volatility);
            sb.append("]");
            return sb.toString();
        }

        public Rating() {
            setValues(1500.0d, 350.0d, 0.06d);
        }
    }

    static double expectedScore(Rating rating, Rating opponent) {
        // Equal mu gives exp(0) = 1 and an expected score of 0.5. A less certain opponent (larger
        // phi, smaller g) pulls the result toward 0.5.
        return 1.0d / (Math.exp(-gFunction(opponent.getPhi()) * (rating.getMu() - opponent.getMu())) + 1.0d);
    }

    static double toPhi(double deviation) {
        return deviation / 173.7178d;
    }

    static double toMu(double rating) {
        return (rating - 1500.0d) / 173.7178d;
    }

    static double toDeviation(double phi) {
        return phi * 173.7178d;
    }

    static double toRating(double mu) {
        return (mu * 173.7178d) + 1500.0d;
    }

    static double volatilityFunction(double x, double phi, double variance, double delta, double log) {
        double exp = Math.pow(Math.E, x);
        double denominator = (phi * phi) + variance + exp;
        // The 0.25 divisor is the squared system constant 0.5, which is also the step used to
        // bracket the root in updateRating.
        return ((exp * ((delta * delta) - denominator)) / (2.0d * denominator * denominator)) - ((x - log) / 0.25d);
    }

    static double gFunction(double phi) {
        // 9.869604401089358 is pi squared. Phi 0 gives g = 1, and the default deviation 350 (phi
        // about 2.015) gives g about 0.67.
        return 1.0d / Math.sqrt(1.0d + ((3.0d * (phi * phi)) / 9.869604401089358d));
    }

    public static void updateRating(Rating rating, List<Rating> opponents, List<Double> scores) {
        // Returns without change if rating is null, opponents is null or empty, or the list sizes
        // differ. scores must be non-null and aligned index by index with opponents.
        if (rating != null && opponents != null && !opponents.isEmpty() && opponents.size() == scores.size()) {
            double scoreSum = 0.0d;
            double inverseVariance = 0.0d;
            double deltaSum = 0.0d;
            for (int i = 0; i < opponents.size(); i++) {
                Rating opponent = opponents.get(i);
                double score = scores.get(i).doubleValue();
                double gValue = gFunction(opponent.getPhi());
                double expectedScore = expectedScore(rating, opponent);
                inverseVariance += (gValue * gValue) * expectedScore * (1.0d - expectedScore);
                deltaSum += gValue * (score - expectedScore);
            }
            double variance = 1.0d / inverseVariance;
            double log = Math.log(rating.getVolatility() * rating.getVolatility());
            // deltaSum now holds delta, the estimated improvement, which volatilityFunction takes.
            deltaSum *= variance;
            double deltaSquared = deltaSum * deltaSum;
            double phiSquared = rating.getPhi() * rating.getPhi();
            double threshold = phiSquared + variance;
            double pointB;
            // Second bracket end: ln(delta^2 - phi^2 - v) when that is defined; otherwise step
            // down from ln(sigma^2) in steps of 0.5 until the function is no longer negative.
            if (deltaSquared > threshold) {
                pointB = Math.log(deltaSquared - threshold);
            } else {
                int k = 1;
                while (volatilityFunction(log - k * 0.5d, rating.getPhi(), variance, deltaSum, log) < 0.0d) {
                    k++;
                }
                pointB = log - k * 0.5d;
            }
            // Iterate towards the new volatility (regula falsi with halving).
            double fA = volatilityFunction(log, rating.getPhi(), variance, deltaSum, log);
            double fB = volatilityFunction(pointB, rating.getPhi(), variance, deltaSum, log);
            double pointA = log;
            while (Math.abs(pointB - pointA) > 1.0E-6d) {
                // C is the secant point between A and B. A sign change against fB moves A to the
                // old B; otherwise fA is halved so the fixed end cannot stall. The loop stops once
                // the two ends are within 1e-6.
                double pointC = pointA + (pointA - pointB) * fA / (fB - fA);
                double fC = volatilityFunction(pointC, rating.getPhi(), variance, deltaSum, log);
                if (fC * fB < 0.0d) {
                    fA = fB;
                    pointA = pointB;
                } else {
                    fA /= 2.0d;
                }
                fB = fC;
                pointB = pointC;
            }
            // pointA approximates ln(sigma'^2). With the default volatility 0.06 the search starts
            // near ln(0.0036), about -5.627.
            double newVolatility = Math.exp(pointA / 2.0d);
            double phiStar = Math.sqrt(phiSquared + newVolatility * newVolatility);
            double newPhi = 1.0d / Math.sqrt((1.0d / (phiStar * phiStar)) + (1.0d / variance));
            // The sum is rebuilt because deltaSum was already scaled by variance. expectedScore
            // still sees the old mu, since the rating is written only at the end.
            for (int i = 0; i < opponents.size(); i++) {
                Rating opponent = opponents.get(i);
                double score = scores.get(i).doubleValue();
                scoreSum += gFunction(opponent.getPhi()) * (score - expectedScore(rating, opponent));
            }
            double newMu = scoreSum * (newPhi * newPhi) + rating.getMu();
            double newDeviation = toDeviation(newPhi);
            rating.setValues(toRating(newMu), newDeviation, newVolatility);
        }
    }
}
