# Placeholder: stands in for the game's Android keyboard script 11_chat.rb.
