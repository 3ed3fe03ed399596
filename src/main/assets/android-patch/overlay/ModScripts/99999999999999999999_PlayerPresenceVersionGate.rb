# Placeholder: stands in for the game's Android keyboard script 99999999999999999999_PlayerPresenceVersionGate.rb.
