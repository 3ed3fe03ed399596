# Placeholder: stands in for the game's Android keyboard script 2000_GamePad.rb.
