package com.taltevel.agentformuse;

/**
 * Gerbang pendaftaran berbasis nomor WARGA, keterisian total sekitar 100.
 *
 * Alur pendaftaran baru:
 *  1. Jika UID sudah punya slot aktif dalam kapasitas, pertahankan.
 *  2. Jika masih ada slot, klaim nomor berikutnya.
 *  3. Jika sudah penuh, masuk daftar tunggu.
 */
final class RegistrationGate {

    static final int CAPACITY = 100;

    enum Action { ALREADY_ACTIVE, CLAIM, PROMOTE, WAITLIST }

    static final class Decision {
        final Action action;
        final int number;

        Decision(Action action, int number) {
            this.action = action;
            this.number = number;
        }
    }

    /**
     * @param existingSlot nomor aktif UID, atau <= 0.
     * @param waitlistPromotable true agar slot kosong diberikan lewat PROMOTE, bukan CLAIM.
     * @param takenSlotsCount jumlah nomor aktif yang sudah terisi.
     * @param capacity jumlah slot aktif maksimum.
     */
    static Decision decide(int existingSlot, boolean waitlistPromotable, int takenSlotsCount, int capacity) {
        // A slot of 0 or less, or above capacity, counts as no slot and goes through allocation
        // again.
        if (existingSlot >= 1 && existingSlot <= capacity) {
            return new Decision(Action.ALREADY_ACTIVE, existingSlot);
        }
        if (takenSlotsCount >= capacity) {
            return new Decision(Action.WAITLIST, 0);
        }
        // Assumes numbers are filled contiguously: with 37 taken, the next number is 38.
        int nextNumber = takenSlotsCount + 1;
        if (waitlistPromotable) {
            return new Decision(Action.PROMOTE, nextNumber);
        }
        return new Decision(Action.CLAIM, nextNumber);
    }

    /** Keputusan yang cukup untuk membuka layar utama. Menunggu harus berhenti di sini. */
    static boolean canShowMain(Decision decision) {
        // Checked against CAPACITY, not the capacity passed to decide, so a larger capacity yields
        // numbers this rejects.
        return decision != null
            && decision.action != Action.WAITLIST
            && decision.number >= 1
            && decision.number <= CAPACITY;
    }
}
